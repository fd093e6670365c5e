package com.bradero.analytics.implementation.util.vars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VarTest {
    @Test
    public void numbersAreParsedFromTextAndTruncated() {
        Var var = new Var("trackQueueSize", 64);
        var.setValue("2.9");
        assertEquals(2.9f, var.getFloatValue(), 0);
        assertEquals(2, var.getIntValue());

        var.setValue("-2.9");
        assertEquals(-2, var.getIntValue());

        var.setValue("many");
        assertEquals(0, var.getIntValue());
        assertEquals("many", var.getValue());
    }

    @Test
    public void defaultIsTextual() {
        Var var = new Var("trackDelay", 5f);
        assertTrue(var.isDefaultValue());
        var.setIntValue(5);
        assertFalse(var.isDefaultValue());
        var.setValue("5.0");
        assertTrue(var.isDefaultValue());

        assertTrue(new Var("wrapperName", (String) null).isDefaultValue());
    }

    @Test
    public void boolIsAnyNonZeroNumber() {
        Var var = new Var("trackDisabled", false);
        assertFalse(var.getBoolValue());
        var.setValue("1");
        assertTrue(var.getBoolValue());
        var.setValue("0.5");
        assertFalse(var.getBoolValue());
        var.setBoolValue(true);
        assertEquals("1", var.getValue());
    }
}
