/*
 * Holds only int constants and int arrays for other code to read. The class is abstract and
 * declares nothing else. Scalar values range from 0 to 126 and many repeat, above all 0, so a
 * value alone does not identify its name. Each non-empty array lists its values in strictly
 * ascending order, and several arrays share values, though nothing in the class enforces either
 * fact. The scalars are compile-time constants, so javac copies them into the classes that use
 * them, and changing one means recompiling those classes; the arrays are read at run time.
 */
package resources;

/**
 * Abstract and holding only static members, so it is never instantiated and is used only through
 * the class name.
 */
public abstract class AttrIds {
    /**
     * attrA to attrD run 2 to 5, and attrA3 to attrC3 run 0 to 2.
     */
    public static final int attrA0=1;
    /**
     * The letter-1 constants from attrA1 to attrS1 rise by one per letter, 4 through 22; from
     * attrU1 on the values start low again.
     */
    public static final int attrA1=4;
    public static final int attrA2=2;
    public static final int attrA3=0;
    public static final int attrA=2;
    /**
     * attrB0 is 86, while attrC0 through attrM0 run from 116 to 126 without a gap; 126 is the
     * largest scalar in the class.
     */
    public static final int attrB0=86;
    public static final int attrB1=5;
    public static final int attrB2=3;
    public static final int attrB3=1;
    public static final int attrB=3;
    public static final int attrC0=116;
    public static final int attrC1=6;
    public static final int attrC2=4;
    public static final int attrC3=2;
    public static final int attrC=4;
    public static final int attrD0=117;
    public static final int attrD1=7;
    public static final int attrD=5;
    public static final int attrE0=118;
    public static final int attrE1=8;
    public static final int attrF0=119;
    public static final int attrF1=9;
    /**
     * attrF2 to attrH2 are 0 to 2, and then attrI2 to attrN2 jump to 10 through 15.
     */
    public static final int attrF2=0;
    public static final int attrG0=120;
    public static final int attrG1=10;
    public static final int attrG2=1;
    /**
     * The unsuffixed letters attrG to attrN run 0 through 7.
     */
    public static final int attrG=0;
    public static final int attrH0=121;
    public static final int attrH1=11;
    public static final int attrH2=2;
    public static final int attrH=1;
    public static final int attrI0=122;
    public static final int attrI1=12;
    public static final int attrI2=10;
    public static final int attrI=2;
    public static final int attrJ0=123;
    public static final int attrJ1=13;
    public static final int attrJ2=11;
    public static final int attrJ=3;
    public static final int attrK0=124;
    public static final int attrK1=14;
    public static final int attrK2=12;
    public static final int attrK=4;
    public static final int attrL0=125;
    public static final int attrL1=15;
    public static final int attrL2=13;
    public static final int attrL=5;
    public static final int attrM0=126;
    public static final int attrM1=16;
    public static final int attrM2=14;
    public static final int attrM=6;
    public static final int attrN1=17;
    public static final int attrN2=15;
    public static final int attrN=7;
    /**
     * attrQ0 to attrT0 and attrV0 to attrY0 each run 0 to 3, while the letter-2 constants from
     * attrQ2 to attrZ2 run 2 through 11.
     */
    public static final int attrO0=0;
    public static final int attrO1=18;
    public static final int attrP1=19;
    public static final int attrP2=0;
    public static final int attrQ0=0;
    public static final int attrQ1=20;
    public static final int attrQ2=2;
    /**
     * attrQ to attrS are 1 to 3 and attrU to attrX are 0 to 3 again, so equal values recur across
     * groups; two constants with the same value cannot both be case labels in one switch.
     */
    public static final int attrQ=1;
    public static final int attrR0=1;
    public static final int attrR1=21;
    public static final int attrR2=3;
    public static final int attrR=2;
    public static final int attrS0=2;
    public static final int attrS1=22;
    public static final int attrS2=4;
    public static final int attrS=3;
    public static final int attrT0=3;
    public static final int attrT2=5;
    public static final int attrU1=1;
    public static final int attrU2=6;
    public static final int attrU=0;
    public static final int attrV0=0;
    public static final int attrV1=5;
    public static final int attrV2=7;
    public static final int attrV=1;
    public static final int attrW0=1;
    public static final int attrW1=7;
    public static final int attrW2=8;
    public static final int attrW=2;
    public static final int attrX0=2;
    public static final int attrX1=8;
    public static final int attrX2=9;
    public static final int attrX=3;
    public static final int attrY0=3;
    public static final int attrY2=10;
    public static final int attrZ1=0;
    public static final int attrZ2=11;
    public static final int attrZ=0;
    /**
     * The La to Lz names use the same suffixes, 0 to 3 or none, with runs of their own.
     */
    public static final int attrLa0=1;
    public static final int attrLa2=2;
    /**
     * attrLa3 through attrLr3 rise by one per letter, 12 through 29; from attrLt3 on they fall
     * back to between 0 and 4.
     */
    public static final int attrLa3=12;
    public static final int attrLb0=2;
    /**
     * attrLb1 through attrLj1 run 0 to 8; attrLm1 and attrLn1 start again at 0, as do attrLp1 to
     * attrLu1 and attrLw1 to attrLz1.
     */
    public static final int attrLb1=0;
    public static final int attrLb3=13;
    /**
     * The unsuffixed attrLb to attrLs rise from 0 to 28 with gaps and no repeats; attrLu, attrLw
     * and attrLz are each 0.
     */
    public static final int attrLb=0;
    public static final int attrLc0=3;
    public static final int attrLc1=1;
    public static final int attrLc3=14;
    public static final int attrLc=1;
    public static final int attrLd0=4;
    public static final int attrLd1=2;
    public static final int attrLd2=0;
    public static final int attrLd3=15;
    public static final int attrLd=2;
    public static final int attrLe0=5;
    public static final int attrLe1=3;
    public static final int attrLe2=1;
    public static final int attrLe3=16;
    public static final int attrLe=3;
    public static final int attrLf0=6;
    public static final int attrLf1=4;
    public static final int attrLf3=17;
    public static final int attrLf=7;
    public static final int attrLg1=5;
    /**
     * attrLg2 through attrLw2 rise by one per letter, 0 to 16.
     */
    public static final int attrLg2=0;
    public static final int attrLg3=18;
    public static final int attrLg=9;
    /**
     * attrLh0 through attrLv0 run 1 to 15, and then attrLw0 and attrLx0 are 18 and 19.
     */
    public static final int attrLh0=1;
    public static final int attrLh1=6;
    public static final int attrLh2=1;
    public static final int attrLh3=19;
    public static final int attrLh=10;
    public static final int attrLi0=2;
    public static final int attrLi1=7;
    public static final int attrLi2=2;
    public static final int attrLi3=20;
    public static final int attrLi=12;
    public static final int attrLj0=3;
    public static final int attrLj1=8;
    public static final int attrLj2=3;
    public static final int attrLj3=21;
    public static final int attrLj=13;
    public static final int attrLk0=4;
    public static final int attrLk2=4;
    public static final int attrLk3=22;
    public static final int attrLk=14;
    public static final int attrLl0=5;
    public static final int attrLl2=5;
    public static final int attrLl3=23;
    public static final int attrLl=15;
    public static final int attrLm0=6;
    public static final int attrLm1=0;
    public static final int attrLm2=6;
    public static final int attrLm3=24;
    public static final int attrLm=17;
    public static final int attrLn0=7;
    public static final int attrLn1=1;
    public static final int attrLn2=7;
    public static final int attrLn3=25;
    public static final int attrLn=20;
    public static final int attrLo0=8;
    public static final int attrLo2=8;
    public static final int attrLo3=26;
    public static final int attrLo=22;
    public static final int attrLp0=9;
    public static final int attrLp1=0;
    public static final int attrLp2=9;
    public static final int attrLp3=27;
    public static final int attrLp=25;
    public static final int attrLq0=10;
    public static final int attrLq1=1;
    public static final int attrLq2=10;
    public static final int attrLq3=28;
    public static final int attrLq=26;
    public static final int attrLr0=11;
    public static final int attrLr1=2;
    public static final int attrLr2=11;
    public static final int attrLr3=29;
    public static final int attrLr=27;
    public static final int attrLs0=12;
    public static final int attrLs1=3;
    public static final int attrLs2=12;
    public static final int attrLs=28;
    public static final int attrLt0=13;
    public static final int attrLt1=4;
    public static final int attrLt2=13;
    public static final int attrLt3=0;
    public static final int attrLu0=14;
    public static final int attrLu1=5;
    public static final int attrLu2=14;
    public static final int attrLu3=4;
    public static final int attrLu=0;
    public static final int attrLv0=15;
    public static final int attrLv2=15;
    public static final int attrLw0=18;
    public static final int attrLw1=0;
    public static final int attrLw2=16;
    public static final int attrLw3=0;
    public static final int attrLw=0;
    public static final int attrLx0=19;
    public static final int attrLx1=1;
    public static final int attrLx3=1;
    public static final int attrLy1=2;
    public static final int attrLy2=0;
    public static final int attrLy3=2;
    public static final int attrLz0=0;
    public static final int attrLz1=3;
    public static final int attrLz2=1;
    public static final int attrLz=0;
    /**
     * Holds 29 values, at indices 0 to 28. Final fixes only the array reference: any code can
     * overwrite an element, and every reader then sees the change. Several values here also appear
     * in styleableLy and styleableO2, often at different indices.
     */
    public static final int[] styleableLa=new int[] { 2130968627, 2130968628, 2130968629, 2130968672,
        2130968673, 2130968674, 2130968675, 2130968676, 2130968677, 2130968680, 2130968685,
        2130968686, 2130968705, 2130968723, 2130968724, 2130968725, 2130968726, 2130968727,
        2130968734, 2130968737, 2130968764, 2130968772, 2130968784, 2130968787, 2130968788,
        2130968818, 2130968821, 2130968849, 2130968858 };
    /**
     * One-element arrays; the 16842931 here is also the first entry of styleableLk1.
     */
    public static final int[] styleableLt=new int[] { 16842931 };
    public static final int[] styleableLv=new int[] { 16843071 };
    /**
     * Empty array, so its length is 0 and reading any index throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] styleableLx=new int[] {  };
    /**
     * Six values, five of which are also in styleableLa; 2130968655 is not.
     */
    public static final int[] styleableLy=new int[] { 2130968627, 2130968628, 2130968655, 2130968723,
        2130968821, 2130968858 };
    public static final int[] styleableE=new int[] { 2130968707, 2130968735 };
    public static final int[] styleableF=new int[] { 16842994, 2130968641, 2130968642, 2130968753,
        2130968754, 2130968769, 2130968807, 2130968808 };
    /**
     * Empty, like styleableLx.
     */
    public static final int[] styleableO=new int[] {  };
    public static final int[] styleableP=new int[] { 16843033, 2130968813, 2130968847, 2130968848 };
    public static final int[] styleableT=new int[] { 16843074, 2130968844, 2130968845, 2130968846 };
    public static final int[] styleableY=new int[] { 16842804, 16843117, 16843118, 16843119,
        16843120, 16843666, 16843667 };
    /**
     * Holds 22 values and starts with 16842804, the same first value as styleableY.
     */
    public static final int[] styleableLg0=new int[] { 16842804, 2130968622, 2130968623, 2130968624,
        2130968625, 2130968626, 2130968690, 2130968691, 2130968692, 2130968693, 2130968695,
        2130968696, 2130968697, 2130968698, 2130968706, 2130968708, 2130968710, 2130968719,
        2130968740, 2130968748, 2130968827, 2130968838 };
    /**
     * The longest array here; like the others, its smaller values come first and the rest rise in
     * order.
     */
    public static final int[] styleableLy0=new int[] { 16842839, 16842926, 2130968576, 2130968577,
        2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584,
        2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592,
        2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599,
        2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
        2130968607, 2130968608, 2130968611, 2130968612, 2130968613, 2130968614, 2130968615,
        2130968621, 2130968633, 2130968634, 2130968635, 2130968636, 2130968637, 2130968638,
        2130968644, 2130968645, 2130968651, 2130968652, 2130968659, 2130968660, 2130968661,
        2130968662, 2130968663, 2130968664, 2130968665, 2130968666, 2130968667, 2130968669,
        2130968678, 2130968682, 2130968683, 2130968684, 2130968687, 2130968689, 2130968700,
        2130968701, 2130968702, 2130968703, 2130968704, 2130968725, 2130968733, 2130968749,
        2130968750, 2130968751, 2130968752, 2130968755, 2130968756, 2130968757, 2130968758,
        2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968780, 2130968781,
        2130968782, 2130968783, 2130968785, 2130968792, 2130968793, 2130968794, 2130968795,
        2130968799, 2130968800, 2130968801, 2130968802, 2130968810, 2130968811, 2130968825,
        2130968828, 2130968829, 2130968830, 2130968831, 2130968832, 2130968833, 2130968834,
        2130968835, 2130968836, 2130968837, 2130968859, 2130968860, 2130968861, 2130968862,
        2130968868, 2130968870, 2130968871, 2130968872, 2130968873, 2130968874, 2130968875,
        2130968876, 2130968877, 2130968878, 2130968879 };
    public static final int[] styleableN0=new int[] { 2130968616 };
    public static final int[] styleableP0=new int[] { 16843016, 2130968648, 2130968649, 2130968650 };
    public static final int[] styleableU0=new int[] { 16843015, 2130968639, 2130968646, 2130968647 };
    public static final int[] styleableZ0=new int[] { 2130968619, 2130968620, 2130968632, 2130968658,
        2130968694, 2130968721, 2130968809, 2130968840 };
    /**
     * Nine values; 2130968686 also appears in styleableLa.
     */
    public static final int[] styleableLa1=new int[] { 16842927, 16842948, 16843046, 16843047,
        16843048, 2130968686, 2130968688, 2130968767, 2130968805 };
    public static final int[] styleableLk1=new int[] { 16842931, 16842996, 16842997, 16843137 };
    public static final int[] styleableLl1=new int[] { 16843436, 16843437 };
    public static final int[] styleableLo1=new int[] { 16842766, 16842960, 16843156, 16843230,
        16843231, 16843232 };
    /**
     * Holds 23 values; five of them, from 16842766 to 16843231, are also in styleableLo1.
     */
    public static final int[] styleableLv1=new int[] { 16842754, 16842766, 16842960, 16843014,
        16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237,
        16843375, 2130968589, 2130968609, 2130968610, 2130968618, 2130968671, 2130968728,
        2130968729, 2130968774, 2130968804, 2130968863 };
    public static final int[] styleableT1=new int[] { 16842926, 16843052, 16843053, 16843054,
        16843055, 16843056, 16843057, 2130968786, 2130968816 };
    public static final int[] styleableY1=new int[] { 16843126, 16843465, 2130968775 };
    public static final int[] styleableLb2=new int[] { 2130968814 };
    public static final int[] styleableLc2=new int[] { 2130968776, 2130968779 };
    public static final int[] styleableLf2=new int[] { 16842970, 16843039, 16843296, 16843364,
        2130968654, 2130968670, 2130968681, 2130968722, 2130968730, 2130968741, 2130968789,
        2130968790, 2130968797, 2130968798, 2130968817, 2130968822, 2130968869 };
    /**
     * 2130968784 also appears in styleableLa and styleableO2.
     */
    public static final int[] styleableLx2=new int[] { 16842930, 16843126, 16843131, 16843362,
        2130968784 };
    public static final int[] styleableD2=new int[] { 16843044, 16843045, 16843074, 2130968806,
        2130968812, 2130968823, 2130968824, 2130968826, 2130968841, 2130968842, 2130968843,
        2130968864, 2130968865, 2130968866 };
    /**
     * Holds 16 values; its last four, 2130968710, 2130968719, 2130968827 and 2130968838, are also
     * in styleableLg0.
     */
    public static final int[] styleableE2=new int[] { 16842901, 16842902, 16842903, 16842904,
        16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165,
        2130968710, 2130968719, 2130968827, 2130968838 };
    /**
     * Holds 30 values, at indices 0 to 29, and shares 2130968672 to 2130968677 and others with
     * styleableLa.
     */
    public static final int[] styleableO2=new int[] { 16842927, 16843072, 2130968640, 2130968656,
        2130968657, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677,
        2130968764, 2130968765, 2130968766, 2130968768, 2130968770, 2130968771, 2130968784,
        2130968818, 2130968819, 2130968820, 2130968849, 2130968850, 2130968851, 2130968852,
        2130968853, 2130968854, 2130968855, 2130968856, 2130968857 };
    public static final int[] styleableLs3=new int[] { 16842752, 16842970, 2130968777, 2130968778,
        2130968839 };
    public static final int[] styleableLv3=new int[] { 16842964, 2130968630, 2130968631 };
    /**
     * 16842960 is also in styleableLo1 and styleableLv1, and 16842994 is the first entry of
     * styleableF.
     */
    public static final int[] styleableLz3=new int[] { 16842960, 16842994, 16842995 };
}
