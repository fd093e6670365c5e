/*
 * Loads and saves lists of Var objects as a text file of "name value" lines. read applies values
 * found in the file to the matching variables by name, while write emits only variables whose
 * value differs from their default, so omitted entries leave those variables untouched on the next
 * read.
 */
package com.bradero.analytics.implementation.util.vars;

import com.bradero.analytics.implementation.util.Debug;
import com.bradero.analytics.implementation.util.FileUtils;
import com.bradero.analytics.implementation.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class VarIO {
    public static void read(File file, List<Var> vars) throws IOException {
        Map<String, String> keyValues = readKeyValuePairs(file);

        // A missing file yields null, so every variable keeps its current value.
        if (keyValues == null) {
            return;
        }

        for (int i = 0; i < vars.size(); i++) {
            Var var = vars.get(i);
            String varName = var.getName();
            Debug.assertNotNull(varName, "name");

            if (varName != null) {
                String value = keyValues.get(varName);

                // Names absent from the file are skipped rather than reset.
                if (value != null) {
                    var.setValue(value);
                }
            }
        }
    }

    public static void write(File file, List<Var> vars) throws IOException {
        List<String> lines = serializeToStrings(vars);
        FileUtils.writeFile(file, lines, "utf-8");
    }

    private static Map<String, String> readKeyValuePairs(File file) throws IOException {
        Objects.requireNonNull(file, "'file' is null");

        if (!file.exists()) {
            return null;
        }

        List<String> content = FileUtils.readFile(file);
        Map<String, String> keyValues = new HashMap<String, String>();

        for (String line : content) {
            line = line.trim();

            // Ignore comments
            if (line.startsWith("#")) {
                continue;
            }

            // Splits at the first space only: "volume  7" gives key "volume" and value " 7" before
            // unArg, and a key with an empty value trims to a line without a space and is dropped.
            int indexOfSpace = line.indexOf(' ');

            // Ignore lines that do not contain spaces
            if (indexOfSpace == -1) {
                continue;
            }

            String key = line.substring(0, indexOfSpace);
            String value = line.substring(indexOfSpace + 1);

            // Read un-escaped key-value pairs
            keyValues.put(key, StringUtils.unArg(value));
        }

        return keyValues;
    }

    private static List<String> serializeToStrings(List<Var> vars) {
        List<String> lines = new ArrayList<String>(vars.size());

        for (int i = 0; i < vars.size(); i++) {
            Var var = vars.get(i);

            // Do not serialize the default value
            if (var.isDefaultValue()) {
                continue;
            }

            lines.add(var.getName() + " " + StringUtils.arg(var.getValue()));
        }

        return lines;
    }
}
