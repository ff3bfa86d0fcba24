package com.talnolio.javarebel;

final class x {
}
