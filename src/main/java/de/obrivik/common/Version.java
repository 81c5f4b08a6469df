/*
 * Prints a fixed product name and build string to standard output.
 */
package de.obrivik.common;

public class Version
{
    public static void main(String[] args)
    {
        System.out.println("ObriVik 6.0 (build:01.12.2026 20:43)");
    }
}
