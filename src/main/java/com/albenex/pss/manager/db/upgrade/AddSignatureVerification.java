/*
 * Moves private keys out of certificate rows into a private_key table, adds a thumbprint to each
 * certificate and adds a signature verification result column to video_file. The pre phase copies
 * each stored key, with a freshly allocated id, into a temporary table. It also reads every
 * certificate except the two key-only types and keeps a hex SHA-1 thumbprint of its bytes in
 * memory. The post phase deletes key-only certificate rows, inserts the saved keys into
 * private_key and links the remaining certificates to them. It then drops the temporary table and
 * writes the thumbprints back by id. The thumbprints map carries state from pre to post, so both
 * phases must run on the same instance, in that order.
 */
package com.albenex.pss.manager.db.upgrade;

import com.coremedia.iso.Hex;
import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.SignatureVerificationResultType;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AddSignatureVerification extends AbstractUpgrader {
    /**
     * Maps certificate id to the hex-encoded SHA-1 digest of its stored certificate bytes. It is
     * filled in the pre phase and read by the binder in the post phase.
     */
    private final HashMap<Long, String> thumbprints = new HashMap<>();

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        super.doPreUpgradeOperations(sql);
        // Cleared so a repeated pre phase on the same instance cannot write back thumbprints from
        // an earlier pass.
        thumbprints.clear();

        // Copy the private keys held on certificates into a temporary table, and record
        // the SHA-1 thumbprint of each remaining certificate.
        sql.addExecute(D.selectIntoTemporaryTable("certificate_key",
                HibernateEntity.NEXT_HIBERNATE_ID_SQL() + " as key_id," +
                "cert.id as cert_id, " +
                "cert.scrambled_private_key as key_bytes, " +
                "cert.private_key_algorithm as key_alg," +
                "cert.created_date as key_create_date, " +
                "cert.type as cert_type"
        ) +
                "from certificate cert where cert.scrambled_private_key is not null");
        sql.addExecute(D.updateTempTableStats("certificate_key"));

        // Key-only certificate types get no thumbprint because the post phase deletes their rows.
        // Types are compared by enum ordinal, so reordering StoredCertificateType changes which
        // rows match.
        sql.addQuery("select cert.id, cert.certificate from certificate cert where cert.type != " +
                StoredCertificateType.XXX_ESTATE_BLE_KEY.ordinal() +
                " and cert.type != " +
                StoredCertificateType.XXX_KEY_ENCRYPTOR_CHECK.ordinal(), (rs) -> {
            // The callback drains the whole result set. An empty certificate table leaves the map
            // empty, and the later update then binds no rows.
            while (rs.next()) {
                final long id = rs.getLong(1);
                final byte[] certificateBytes = rs.getBytes(2);
                // A new digester is created for each row. The 20-byte SHA-1 digest becomes a
                // 40-character hex string.
                final String thumbprint = Hex.encodeHex(DigestController.createDigester(Digest.DigestType.SHA_1).digest(certificateBytes));
                thumbprints.put(id, thumbprint);
            }
        });
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);

        // Certificate rows that only held keys are removed; their keys move to private_key below.
        sql.addExecute("delete from certificate where type = " + StoredCertificateType.XXX_ESTATE_BLE_KEY.ordinal() +
                " or type = " + StoredCertificateType.XXX_KEY_ENCRYPTOR_CHECK.ordinal());

        // Temporary table filled in the pre phase. The insert and the update below read it before
        // it is dropped.
        String certificate_key = D.tmpTable("certificate_key");
        // Each saved key becomes a private_key row that keeps the id allocated in the pre phase,
        // so the update below can link certificates by that id. Values are positional, so their
        // order must match private_key's columns: id, the constant 0, creation date, algorithm
        // (null becomes an empty string), key bytes, type. The two key-only certificate types map
        // to their matching key types, and every other certificate type maps to CERTIFICATE.
        sql.addExecute("insert into private_key " +
                "select temp.key_id, " +
                "0, " +
                "temp.key_create_date, " +
                "case when temp.key_alg is null then '' else temp.key_alg end, " +
                "temp.key_bytes, " +
                "case " +
                "when temp.cert_type = " + StoredCertificateType.XXX_ESTATE_BLE_KEY.ordinal() + " then " + StoredPrivateKeyType.ESTATE_BLE_KEY.ordinal() + " " +
                "when temp.cert_type = " + StoredCertificateType.XXX_KEY_ENCRYPTOR_CHECK.ordinal() + " then " + StoredPrivateKeyType.KEY_ENCRYPTOR_CHECK.ordinal() + " " +
                "else " + StoredPrivateKeyType.CERTIFICATE.ordinal() + " " +
                "end " +
                "from " + certificate_key + " temp");

        // Matches on the certificate id saved in the pre phase. Key-only rows were deleted above,
        // so their private_key rows stay unlinked.
        sql.addExecute("update certificate set private_key_id = temp.key_id" +
                " from " + certificate_key + " temp" +
                " where id = temp.cert_id");

        // Dropped only after both the insert and the update above have read it.
        sql.addExecute("drop table " + certificate_key);

        // Reset so the binder builds a fresh iterator the first time next() is called.
        thumbprintsIterator = null;
        // bind() takes one map entry per call and relies on next() having run first, because
        // next() creates the iterator. One update runs for each certificate id in the map.
        sql.addBindingUpdate("update certificate set thumbprint = ? where id = ?", new Sql.Binder() {
            @Override
            public boolean next() {
                // The iterator is created on first use rather than when the statement is queued,
                // so it reads the map as it stands when the binder is first driven.
                if (thumbprintsIterator == null) {
                    thumbprintsIterator = thumbprints.entrySet().iterator();
                }
                return thumbprintsIterator.hasNext();
            }

            @Override
            public void bind(PreparedStatement st) throws SQLException {
                final Map.Entry<Long, String> entry = thumbprintsIterator.next();
                st.setString(1, entry.getValue());
                st.setLong(2, entry.getKey());
            }
        });
    }

    /**
     * Kept as a field because the anonymous binder cannot reassign a captured local variable.
     */
    private Iterator<Map.Entry<Long, String>> thumbprintsIterator;

    /**
     * Both tables receive new columns, whose defaults are chosen in getNewColumnDefault below.
     */
    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("certificate", "video_file");
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("certificate");
    }

    @Override
    public String getNewColumnDefault(Table table, Column column) {
        // Existing videos start as NOT_VERIFIED, stored as that enum constant's ordinal in string
        // form.
        if (column.namesMatch(table, "video_file", "signature_verify_result")) return String.valueOf(SignatureVerificationResultType.NOT_VERIFIED.ordinal());
        // Empty SQL string literal; the real thumbprints are written by the binder in the post
        // phase.
        if (column.namesMatch(table, "certificate", "thumbprint")) return "''";
        // Returns null for private_key_id; the post phase sets it for certificates that held a
        // key.
        if (column.namesMatch(table, "certificate", "private_key_id")) return null;
        return super.getNewColumnDefault(table, column);
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // Both key columns return null instead of falling through to the parent. Their data has
        // already been copied out through the temporary table.
        if (column.namesMatch(table, "certificate", "scrambled_private_key")) return null;
        if (column.namesMatch(table, "certificate", "private_key_algorithm")) return null;

        return super.getRenamedColumnName(table, column);
    }

    /**
     * private_key is the table the post phase inserts the saved keys into.
     */
    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("private_key");
    }
}
