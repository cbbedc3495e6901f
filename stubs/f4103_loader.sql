-- Stand-in for the tax database's f4103_loader package, on PostgreSQL: the tables and functions that
-- DbAccessImpl calls on the primary connection and on the secondary one (conAmef). Each function
-- answers msg (a message) and tip (the error type, above 1 for an error) first.
create schema f4103_loader;

-- conexiunea primara
create table f4103_loader.f4103 (
    id bigserial primary key,
    an varchar, luna varchar, totalPlata_A varchar, cui varchar, den varchar, email varchar, telefon varchar,
    cifP varchar, denP varchar, emailP varchar, telP varchar, calP varchar, alta_calit varchar,
    nr_inregistrare varchar, data_inregistrare varchar, optiune integer);

create table f4103_loader.amef (dec_id bigint references f4103_loader.f4103, cif_entit varchar);

-- conexiunea secundara
create table f4103_loader.f4103_con2 (
    an varchar, luna varchar, totalPlata_A varchar, cui varchar, den varchar, email varchar, telefon varchar,
    cifP varchar, denP varchar, emailP varchar, telP varchar, calP varchar, alta_calit varchar,
    dec_id bigint, nr_inregistrare varchar, data_inregistrare varchar, tip_unitate varchar);

create table f4103_loader.amef_con2 (
    dec_id bigint, NUI varchar, seriaI varchar, nr_aviz_ICI varchar, data_aviz_ICI varchar, rezervat varchar,
    certif_final varchar, stare_AMEF varchar, factor_AMEF varchar, doc_AMEF varchar, doc_alte_AMEF varchar,
    seria_doc varchar, nr_doc varchar, data_doc varchar, cif_entit varchar, den_entit varchar,
    certif varchar, certif1 varchar, certif2 varchar, bifa_LA varchar, bifa_cor varchar, seria_F varchar,
    nr_F varchar, data_F varchar, cif_F varchar, den_F varchar);

-- Declaratia scrisa ultima in sesiune: setarea f4103_loader.dec_id. $n numara si parametrii out.

-- primara: cele 13 valori; intoarce id-ul nou, numarul si data inregistrarii
create function f4103_loader.insert_f4103(out msg varchar, out tip integer,
        varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar,
        out dec_id bigint, out nr varchar, out data varchar) language plpgsql as $$
begin
    dec_id := nextval('f4103_loader.f4103_id_seq');
    nr := 'F4103-' || dec_id;
    data := to_char(current_date, 'DD.MM.YYYY');
    insert into f4103_loader.f4103 values (dec_id, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, nr, data);
    perform set_config('f4103_loader.dec_id', dec_id::text, false);
    tip := 0;
end $$;

-- primara
create function f4103_loader.insert_amef(out msg varchar, out tip integer, varchar) language plpgsql as $$
begin
    insert into f4103_loader.amef values (current_setting('f4103_loader.dec_id')::bigint, $3);
    tip := 0;
end $$;

-- primara
create function f4103_loader.end_declaratie(out msg varchar, out tip integer, integer) language plpgsql as $$
begin
    update f4103_loader.f4103 set optiune = $3 where id = current_setting('f4103_loader.dec_id')::bigint;
    tip := 0;
end $$;

-- secundara: cele 13 valori, id-ul, numarul si data primite de la primara, tip_unitate
create function f4103_loader.insert_f4103(out msg varchar, out tip integer,
        varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar,
        bigint, varchar, varchar, varchar) language plpgsql as $$
begin
    insert into f4103_loader.f4103_con2
        values ($3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, $17, $18, $19);
    perform set_config('f4103_loader.dec_id', $16::text, false);
    tip := 0;
end $$;

-- secundara: cele 25 de valori ale unui AMEF
create function f4103_loader.insert_amef(out msg varchar, out tip integer,
        varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar,
        varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar, varchar)
        language plpgsql as $$
begin
    insert into f4103_loader.amef_con2 values (current_setting('f4103_loader.dec_id')::bigint,
        $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, $17, $18, $19, $20, $21, $22, $23, $24, $25, $26, $27);
    tip := 0;
end $$;

-- secundara: sterge declaratia cu id-ul dat
create function f4103_loader.delete_all(out msg varchar, out tip integer, bigint) language plpgsql as $$
begin
    delete from f4103_loader.amef_con2 where dec_id = $3;
    delete from f4103_loader.f4103_con2 where dec_id = $3;
    tip := 0;
end $$;

-- secundara: declaratia scrisa ultima trebuie sa aiba AMEF
create function f4103_loader.validari_finale(out msg varchar, out tip integer) language plpgsql as $$
begin
    tip := 0;
    if not exists (select 1 from f4103_loader.amef_con2
            where dec_id = nullif(current_setting('f4103_loader.dec_id', true), '')::bigint) then
        msg := 'Declaratia nu are nicio inregistrare AMEF';
        tip := 2;
    end if;
end $$;
