/*
 * Serializable pair of public string fields, url and name, with no behavior.
 */
package com.selverel.libs.facebook;

import java.io.Serializable;

public class PhotoSource implements Serializable {
	private static final long serialVersionUID = 1L;
	public String url;
	public String name;
}
