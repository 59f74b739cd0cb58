/*
 * Unchecked exception with only the default no-argument constructor, so it carries no message.
 */
package com.k.security.utils;

public class VerificationFailureException extends RuntimeException 
{
	private static final long serialVersionUID = -4573293993437687920L;
}
