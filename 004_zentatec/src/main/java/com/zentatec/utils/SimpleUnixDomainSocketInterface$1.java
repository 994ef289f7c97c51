/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.zentatec.utils;

class SimpleUnixDomainSocketInterface$1 {}
