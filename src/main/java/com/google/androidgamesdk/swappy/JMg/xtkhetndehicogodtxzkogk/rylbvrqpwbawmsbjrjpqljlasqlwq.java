/*
 * Declares six public int constants and nothing else; being compile-time constants, their values
 * are copied into each reading class, which must be recompiled after any change.
 */
package com.google.androidgamesdk.swappy.JMg.xtkhetndehicogodtxzkogk;

public final class rylbvrqpwbawmsbjrjpqljlasqlwq {

    public static final int MDWUQKFGUD = -1723904700;
    public static final int NSCKDFGAYR = 736612848;
    public static final int OGWJQNUMMD = -220236864;
    public static final int OWYXSCKDXD = 684377515;
    public static final int UMSRTGJTYK = 26226992;
    public static final int VQWMNODEWT = 1891158714;

}
