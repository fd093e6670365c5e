/*
 * Keeps the SDK's tunable settings as named Var objects with built-in defaults. Each setting is
 * reachable through its own static accessor, by name through find, or in an ordered list. create
 * must run first: it builds the lookup map and the list and registers every setting. read and
 * write then load or save the values of that list through VarIO. destroy clears the accessor
 * fields, after which those accessors return null.
 */
package com.bradero.analytics.implementation;

import com.bradero.analytics.implementation.util.vars.Var;
import com.bradero.analytics.implementation.util.vars.VarIO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Vars {

	/**
	 * Name-to-Var index used by find; filled only by registerVar.
	 */
	private static Map<String, Var> varsLookup;
	/**
	 * The same Vars in creation order; this list is what VarIO reads into and writes from.
	 */
	private static List<Var> varsList;

	private static Var baseURL;
	private static Var trackURL;
	private static Var trackDelay;
	private static Var trackQueueAge;
	private static Var trackQueueSize;
	private static Var trackDisabled;
	private static Var purchaseDelay;
	private static Var purchaseQueueAge;
	private static Var purchaseQueueSize;
	private static Var purchaseDisabled;
	private static Var wrapperName;
	private static Var wrapperVersion;

	public static void create() {
		varsLookup = new HashMap<String, Var>();
		varsList = new ArrayList<Var>();

		baseURL = createVar("baseURL", "https://bi-sdk-config.analytics.example/analytics");
		trackURL = createVar("trackURL", "https://bidata.analytics.example/session");
		// The literal picks the overload and so the Var's type: 5f makes a float Var, 64 an int
		// Var and false a boolean Var.
		trackDelay = createVar("trackDelay", 5f);
		trackQueueAge = createVar("trackQueueAge", 24 * 60 * 60);
		trackQueueSize = createVar("trackQueueSize", 64);
		trackDisabled = createVar("trackDisabled", false);

		purchaseDelay = createVar("purchaseDelay", 5f);
		purchaseQueueAge = createVar("purchaseQueueAge", 24 * 60 * 60);
		purchaseQueueSize = createVar("purchaseQueueSize", 64);
		purchaseDisabled = createVar("purchaseDisabled", false);

		// Wrapper name and version default to null; ServerAPI adds wrapper keys only when both
		// have been given values.
		wrapperName = createVar("wrapperName", (String) null);
		wrapperVersion = createVar("wrapperVersion", (String) null);
	}

	public static void destroy() {
		// Only these fields are cleared; varsLookup and varsList still hold the instances from
		// create, so find and getVarsList keep returning them.
		baseURL = null;
		trackURL = null;
		trackDelay = null;
		trackQueueAge = null;
		trackQueueSize = null;
		trackDisabled = null;

		purchaseDelay = null;
		purchaseQueueAge = null;
		purchaseQueueSize = null;
		purchaseDisabled = null;

		wrapperName = null;
		wrapperVersion = null;
	}

	public static void read(File file) throws IOException {
		// varsList is null until create runs.
		VarIO.read(file, varsList);
	}

	public static void write(File file) throws IOException {
		VarIO.write(file, varsList);
	}

	public static List<Var> getVarsList() {
		return varsList;
	}

	/**
	 * Returns null before create or for a name that was never registered.
	 */
	public static Var find(String name) {
		Var retvar = null;

		if (varsLookup != null) {
			retvar = varsLookup.get(name);
		}

		return retvar;
	}

	private static Var createVar(String name, String defaultValue) {
		Var var = new Var(name, defaultValue);
		return registerVar(var);
	}

	private static Var createVar(String name, int defaultValue) {
		Var var = new Var(name, defaultValue);
		return registerVar(var);
	}

	private static Var createVar(String name, float defaultValue) {
		Var var = new Var(name, defaultValue);
		return registerVar(var);
	}

	private static Var createVar(String name, boolean defaultValue) {
		Var var = new Var(name, defaultValue);
		return registerVar(var);
	}

	private static Var registerVar(Var var) {
		String name = var.getName();
		// A duplicate name would replace the map entry but add a second list element.
		varsLookup.put(name, var);
		varsList.add(var);

		return var;
	}

	public static Var baseURL() { return baseURL; }
	public static Var trackURL() { return trackURL; }
	public static Var trackDelay() { return trackDelay; }
	public static Var trackQueueAge() { return trackQueueAge; }
	public static Var trackQueueSize() { return trackQueueSize; }
	public static Var trackDisabled() { return trackDisabled; }
	public static Var purchaseDelay() { return purchaseDelay; }
	public static Var purchaseQueueAge() { return purchaseQueueAge; }
	public static Var purchaseQueueSize() { return purchaseQueueSize; }
	public static Var purchaseDisabled() { return purchaseDisabled; }
	public static Var wrapperName() { return wrapperName; }
	public static Var wrapperVersion() { return wrapperVersion; }

}
