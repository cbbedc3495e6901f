// Stand-in for the host's validation library (dec): base of a declaration's ValidatorImpl. It parses
// the document, checks its tags and attributes, and writes it through the database access object.
package dec;

import java.io.File;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public abstract class DECValidatorRoot {
    private static final int START = 0;
    private static final int END = 1;
    /** Evenimentul dinaintea primului tag. */
    private static final int DOCUMENT = -1;

    public Info _info;
    public boolean _writeDB;
    public int _option;
    /** 0: validare completa; 1: doar perioada; 2: perioada a fost citita, parsarea se opreste. */
    public int _extractValuesFlag;
    // rezultatul ultimului apel next*
    public long _integerValue;
    public Date _dateValue;
    public boolean _attributeOK;

    Object _params;
    private DECTag[] _tags;
    private final Set<Long> _precedence = new HashSet<>();
    private String _namespace;
    private List<String> _errors;
    private DECDbAccessRoot _dbAccess;

    // tagul curent, atributele lui si numele citite de next*
    private String _tagName;
    private Attributes _attributes;
    private Object _attribList;
    private List<String> _readNames;

    public abstract void initializareDocument();

    public abstract void finalizareDocument(Info info);

    public abstract int validareStartTag(int tag);

    public abstract int validareEndTag(int tag);

    protected abstract DECDbAccessRoot getDbAccess();

    protected abstract void endDeclaratie(int option);

    protected void init(DECTag[] tags, long[] precedence, String namespace) {
        _tags = tags;
        for (long p : precedence)
            _precedence.add(p);
        _namespace = namespace;
    }

    // "evenimentul cur poate urma dupa evenimentul prev": primul cuvant cur, al doilea prev
    private static long pair(int cur, int prev) {
        return ((long) cur << 32) | (prev & 0xFFFFFFFFL);
    }

    private static int event(int id, int kind) {
        return 2 * id + kind;
    }

    public static long start(int a) {
        return pair(event(a, START), DOCUMENT);
    }

    public static long startStart(int cur, int prev) {
        return pair(event(cur, START), event(prev, START));
    }

    public static long startEnd(int cur, int prev) {
        return pair(event(cur, START), event(prev, END));
    }

    public static long endEnd(int cur, int prev) {
        return pair(event(cur, END), event(prev, END));
    }

    public static long endStart(int cur, int prev) {
        return pair(event(cur, END), event(prev, START));
    }

    List<String> parse(File file, Info info, int extractValuesFlag, Connection con, int option) throws Exception {
        _info = info;
        _extractValuesFlag = extractValuesFlag;
        _writeDB = con != null;
        _option = option;
        _errors = new ArrayList<>();
        initializareDocument();
        if (_writeDB) {
            if (_dbAccess == null)
                _dbAccess = getDbAccess();
            _dbAccess._erori.clear();
            String err = _dbAccess.connectDB(con);
            if (err != null)
                _dbAccess.establishResults(err, 4, "conectare la BD");
        }
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            factory.newSAXParser().parse(file, new Handler());
        }
        catch (SAXParseException ex) {
            addError(1, "XML", "", fillParams("Fisierul nu este un XML corect (linia @0@): @1@",
                    new Object[] {ex.getLineNumber(), ex.getMessage()}));
        }
        catch (Oprire ex) {
            // perioada a fost citita sau radacina nu este a declaratiei
        }
        finalizareDocument(_info);
        if (_writeDB) {
            for (String err : _dbAccess._erori)
                addError(1, "BD", "", err);
            int optiune = _errors.isEmpty() ? _option : -1;
            endDeclaratie(optiune);
            if (optiune >= 0)
                con.commit();
            else
                con.rollback();
        }
        return _errors;
    }

    /** Opreste parsarea. */
    private static class Oprire extends SAXException {
    }

    private class Handler extends DefaultHandler {
        private int _previous = DOCUMENT;
        /** Adancimea in interiorul unui tag necunoscut, care se sare. */
        private int _skip;
        private final int[] _counts = new int[_tags.length];

        private DECTag tag(String uri, String localName) {
            for (DECTag t : _tags)
                if (t._name.equals(localName) && _namespace.equals(uri))
                    return t;
            return null;
        }

        private void order(DECTag tag, int kind) {
            int cur = event(tag._id, kind);
            if (!_precedence.contains(pair(cur, _previous)))
                addError(1, "STRUCTURA", "", fillParams(kind == START ? "Tagul @0@ nu poate incepe in aceasta pozitie"
                        : "Tagul @0@ nu se poate incheia in aceasta pozitie", new Object[] {tag._name}));
            _previous = cur;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            if (_skip > 0) {
                _skip++;
                return;
            }
            DECTag tag = tag(uri, localName);
            if (_previous == DOCUMENT && (tag == null || !tag._root)) {
                addError(1, "STRUCTURA", "", fillParams("Radacina documentului (@0@, namespace @1@) nu este a declaratiei (namespace @2@)",
                        new Object[] {qName, uri, _namespace}));
                throw new Oprire();
            }
            if (tag == null) {
                addError(1, "STRUCTURA", "", fillParams("Tagul @0@ nu este cunoscut", new Object[] {qName}));
                _skip = 1;
                return;
            }
            order(tag, START);
            // depasirea se raporteaza o data; max -1 (fara limita) nu se atinge
            if (++_counts[tag._id] == tag._max + 1)
                addError(1, "STRUCTURA", "", fillParams("Tagul @0@ poate aparea de cel mult @1@ ori",
                        new Object[] {tag._name, tag._max}));
            _tagName = localName;
            _attributes = new AttributesImpl(atts);
            validareStartTag(tag._id);
            if (_extractValuesFlag == 2)
                throw new Oprire();
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (_skip > 0) {
                _skip--;
                return;
            }
            DECTag tag = tag(uri, localName);
            order(tag, END);
            validareEndTag(tag._id);
        }

        @Override
        public void endDocument() {
            for (DECTag tag : _tags)
                if (_counts[tag._id] < tag._min)
                    addError(1, "STRUCTURA", "", fillParams("Tagul @0@ trebuie sa apara de cel putin @1@ ori",
                            new Object[] {tag._name, tag._min}));
        }
    }

    public void initializeAtribList(Object list) {
        _attribList = list;
        _readNames = new ArrayList<>();
    }

    /** Raporteaza atributele necitite; intoarce numele citite cand difera de lista data, altfel null. */
    public Object finalizeAttribCheck() {
        for (int i = 0; i < _attributes.getLength(); i++)
            if (!_readNames.contains(_attributes.getLocalName(i)))
                addError(1, "STRUCTURA", "", fillParams("Atributul @0@ nu este permis pentru tagul @1@",
                        new Object[] {_attributes.getQName(i), _tagName}));
        return _readNames.equals(_attribList) ? null : _readNames;
    }

    // citeste atributul curent; mandatory 1: obligatoriu, 0: optional
    private String read(String name, int mandatory) {
        _readNames.add(name);
        _integerValue = 0;
        _dateValue = null;
        String value = _attributes.getValue("", name);
        _attributeOK = value != null || mandatory == 0;
        if (!_attributeOK)
            addError(1, name, "", fillParams("Atributul @0@ este obligatoriu pentru tagul @1@", new Object[] {name, _tagName}));
        return value;
    }

    private void fail(String name, String value, String text) {
        _attributeOK = false;
        _integerValue = 0;
        _dateValue = null;
        addError(1, name, "", fillParams("Atributul @0@ (@1@) " + text, new Object[] {name, value}));
    }

    /** type 4: text; type 3: data zz.ll.aaaa. */
    public String nextAttribute(String name, int maxLength, int type, int mandatory) {
        return nextAttributeInInterval(0, 0, name, maxLength, type, mandatory);
    }

    /** type 1: numar intreg in [min, max]. */
    public String nextAttributeInInterval(long min, long max, String name, int maxLength, int type, int mandatory) {
        String value = read(name, mandatory);
        if (value == null)
            return null;
        if (type == 4) {
            if (value.trim().isEmpty())
                fail(name, value, "nu poate fi gol");
            else if (value.length() > maxLength)
                fail(name, value, "are mai mult de " + maxLength + " caractere");
        }
        else if (type == 3) {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            format.setLenient(false);
            try {
                if (!value.matches("\\d{2}\\.\\d{2}\\.\\d{4}"))
                    throw new ParseException(value, 0);
                _dateValue = format.parse(value);
            }
            catch (ParseException ex) {
                fail(name, value, "nu este o data valida zz.ll.aaaa");
            }
        }
        else if (type == 1) {
            try {
                long n = Long.parseLong(value);
                if (n < min || n > max)
                    fail(name, value, "nu este in intervalul [" + min + ", " + max + "]");
                else
                    _integerValue = n;
            }
            catch (NumberFormatException ex) {
                fail(name, value, "nu este un numar intreg");
            }
        }
        return value;
    }

    public String nextAttributeAsCui(String name, int mandatory) {
        String value = read(name, mandatory);
        if (value != null)
            number(name, value, cuiValid(value), "nu este un CUI valid");
        return value;
    }

    /** Un CUI sau un CNP. */
    public String nextAttributeAsCif(String name, int mandatory) {
        String value = read(name, mandatory);
        if (value != null)
            number(name, value, cuiValid(value) || cnpValid(value), "nu este un CUI sau CNP valid");
        return value;
    }

    public String nextAttributeAsNif(String name, int mandatory) {
        return nextAttributeAsCif(name, mandatory);
    }

    private void number(String name, String value, boolean valid, String text) {
        if (valid)
            _integerValue = Long.parseLong(value);
        else
            fail(name, value, text);
    }

    // 2 - 10 cifre, ultima este cifra de control
    private static boolean cuiValid(String value) {
        if (!value.matches("\\d{2,10}"))
            return false;
        int n = value.length() - 1;
        return controlSum(value.substring(0, n), "753217532") * 10 % 11 % 10 == value.charAt(n) - '0';
    }

    // 13 cifre, ultima este cifra de control
    private static boolean cnpValid(String value) {
        if (!value.matches("\\d{13}"))
            return false;
        int rest = controlSum(value.substring(0, 12), "279146358279") % 11;
        return (rest == 10 ? 1 : rest) == value.charAt(12) - '0';
    }

    // suma produselor dintre cifre si cheie, aliniate la dreapta
    private static int controlSum(String digits, String key) {
        int sum = 0;
        for (int i = 1; i <= digits.length(); i++)
            sum += (digits.charAt(digits.length() - i) - '0') * (key.charAt(key.length() - i) - '0');
        return sum;
    }

    public String nextAttributeEmail(String name, int maxLength, int mandatory) {
        String value = read(name, mandatory);
        if (value != null && (value.length() > maxLength || !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")))
            fail(name, value, "nu este o adresa de email valida");
        return value;
    }

    public void addError(int level, String code, String shortText, String message) {
        addError(level, code, shortText, message, 0);
    }

    public void addError(int level, String code, String shortText, String message, int kind) {
        _errors.add(code + ": " + (shortText.isEmpty() ? "" : shortText + ": ") + message);
    }

    /** @0@, @1@ ... devin parametrii. */
    public String fillParams(String text, Object[] params) {
        for (int i = 0; i < params.length; i++)
            text = text.replace("@" + i + "@", String.valueOf(params[i]));
        return text;
    }

    public String adjustString(String text) {
        return text == null ? "" : text.trim();
    }

    public Object getParams() {
        return _params;
    }
}
