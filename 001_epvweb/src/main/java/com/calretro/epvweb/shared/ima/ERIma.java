package com.calretro.epvweb.shared.ima;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

public class ERIma implements IsSerializable {
	public ArrayList<String> annotations = new ArrayList<String>();

	public ERIma() {}

	// annotation lines come URL-encoded (%XX, '+'); decoded by hand, the class is compiled by GWT and loaded on the server
	public void urlDecode() {
		for (int i = 0; i < annotations.size(); i++) {
			String s = annotations.get(i);
			StringBuilder b = new StringBuilder();
			for (int k = 0; k < s.length(); k++) {
				char c = s.charAt(k);
				if (c == '+')
					c = ' ';
				else if (c == '%' && k + 2 < s.length()) {
					// Each %XX gives one char with that value. Non-hex digits throw
					// NumberFormatException.
					c = (char) Integer.parseInt(s.substring(k + 1, k + 3), 16);
					k += 2;
				}
				b.append(c);
			}
			annotations.set(i, b.toString());
		}
	}
}
