package com.bradero.analytics.implementation.util.vars;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VarIOTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void valuesRoundTripWhateverTheirText() throws Exception {
        String text = " two  spaces, a \"quote\", a \\ and\na new line\r ";
        List<Var> written = List.of(new Var("text", "default"), new Var("word", "default"),
                new Var("kept", "default"), new Var("size", 64));
        written.get(0).setValue(text);
        written.get(1).setValue("null");
        written.get(3).setIntValue(3);
        File file = new File(folder.getRoot(), "default.cfg");
        VarIO.write(file, written);

        List<Var> read = List.of(new Var("text", "x"), new Var("word", "x"),
                new Var("kept", "x"), new Var("size", 1));
        VarIO.read(file, read);

        assertEquals(text, read.get(0).getValue());
        assertEquals("null", read.get(1).getValue());
        // A var at its default is not written, so it keeps the value it has.
        assertEquals("x", read.get(2).getValue());
        assertEquals(3, read.get(3).getIntValue());
    }

    @Test
    public void commentsAndLinesWithoutValueAreSkipped() throws Exception {
        File file = new File(folder.getRoot(), "default.cfg");
        Files.write(file.toPath(), List.of("# baseURL commented", "  baseURL   ", "trackURL http://host/a b"));
        List<Var> vars = List.of(new Var("baseURL", "base"), new Var("trackURL", "track"));
        VarIO.read(file, vars);

        assertEquals("base", vars.get(0).getValue());
        assertEquals("http://host/a b", vars.get(1).getValue());
    }
}
