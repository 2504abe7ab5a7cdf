package com.albenex.pss.i18n;

import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * TranslationUpdater carries a French translation over to new English strings: a key renamed with the same English
 * keeps its translation, a new key gets the English as a placeholder.
 */
class TranslationUpdaterTest {

    @Test
    void carriesTheTranslationOverToARenamedKey(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("old-en.yaml"), "en:\n    saveButton: 'Save'\n    oldName: 'Delete file'\n");
        Files.writeString(dir.resolve("old-fr.yaml"), "fr:\n    saveButton: 'Enregistrer'\n    oldName: 'Supprimer le fichier'\n");
        Files.writeString(dir.resolve("new-en.yaml"), "en:\n    saveButton: 'Save'\n    newName: 'Delete file'\n    extra: 'Brand new'\n");

        String output = ToolProcess.run(dir, 60, TranslationUpdater.class.getName(), "old-en.yaml", "old-fr.yaml", "new-en.yaml");
        assertTrue(output.contains("fr:") && output.contains("saveButton: Enregistrer")
                && output.contains("(key changed oldName->newName)") && output.contains("newName: Supprimer le fichier")
                && output.contains("extra: Brand new") && output.contains("Wrote changed keys to"), output);
    }
}
