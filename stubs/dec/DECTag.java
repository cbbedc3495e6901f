// Stand-in for the host's validation library (dec): a tag of the declaration.
package dec;

public class DECTag {
    final String _name;
    final int _id;
    /** De cate ori poate aparea tagul sub parintele sau; max -1: fara limita. */
    final int _min;
    final int _max;
    final boolean _root;

    public DECTag(String name, int id, int min, int max, boolean root) {
        _name = name;
        _id = id;
        _min = min;
        _max = max;
        _root = root;
    }
}
