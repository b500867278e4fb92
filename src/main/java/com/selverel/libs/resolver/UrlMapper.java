/*
 * Maps one URL string to another through a single method.
 */
package com.selverel.libs.resolver;

public interface UrlMapper
{
	String map(String url);
}
