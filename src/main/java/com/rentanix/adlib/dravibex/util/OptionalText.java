/*
 * Keeps one lazily created shared instance and offers orDefault, which returns defaultInput when
 * input is null or empty and otherwise returns input unchanged.
 */
package com.rentanix.adlib.dravibex.util;

public final class OptionalText {

	private static OptionalText instance;

	public static OptionalText getInstance() {
		DravibexLog.trace("{");
		if(instance == null)
			instance = new OptionalText();
		DravibexLog.trace("}");
		return instance;
	}

	public static String orDefault(String input, String defaultInput) {

		DravibexLog.trace("{");
        if (input == null) input = "";
        if (input.equals("")) input = defaultInput;
        DravibexLog.trace("}");
        return input;

    }
}
