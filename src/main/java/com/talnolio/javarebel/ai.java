package com.talnolio.javarebel;

/**
 * Seat information of a License Server lease; nothing reads it yet.
 */
final class ai {
}
