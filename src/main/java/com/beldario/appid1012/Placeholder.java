package com.beldario.appid1012;

/**
 * Declares an empty final class with no members or behaviour.
 */
public final class Placeholder {
}
