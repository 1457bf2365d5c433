/*
 * Ten public static base ids, each 0x400 above the previous, running from 0x4400 up to 0x6800.
 */
package unnamed;

public class SpriteBases {

    public static int spriteBase1 = 0x4400;
    public static int spriteBase2 = 0x4800;
    public static int spriteBase3 = 0x4C00;
    public static int spriteBase4 = 0x5000;
    public static int spriteBase5 = 0x5400;
    public static int spriteBase6 = 0x5800;
    public static int spriteBase7 = 0x5C00;
    public static int spriteBase8 = 0x6000;
    public static int spriteBase9 = 0x6400;
    public static int spriteBase10 = 0x6800;
}
