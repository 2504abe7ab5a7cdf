package com.albenex.pss.i18n;

import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * CreateEnVariantLocale, run in a project folder with a web Strings.ts and a VarCon word list, writes the US
 * UiBundle beside UiBundle.yaml with the web and server strings in US spelling.
 */
class CreateEnVariantLocaleTest {

    @Test
    void writesTheUsBundleInUsSpelling(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("Strings.ts"), "export const Strings = {\n  chooseColour: 'Choose your colour',\n};\n");
        Files.writeString(dir.resolve("varcon.txt"), "A Cv: color / B C: colour\nA: favorite / B: favourite\n");
        Path bundles = Files.createDirectories(dir.resolve("src/main/resources/com/albenex/pss/i18n"));

        String output = ToolProcess.run(ToolProcess.builder(dir, List.of("-Dvarcon.file=varcon.txt"),
                CreateEnVariantLocale.class.getName(), "US"), 120);
        Path us = bundles.resolve("UiBundle_en_US.yaml");
        assertTrue(Files.exists(us), output);
        String yaml = Files.readString(us);
        assertTrue(yaml.startsWith("en_US:") && yaml.contains("web_chooseColour: Choose your color"), yaml);
    }
}
