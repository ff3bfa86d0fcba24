package com.talnolio.javarebel.conf;

/**
 * Declares no members.
 */
public interface RebelProperties {
}
