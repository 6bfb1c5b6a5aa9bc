/*
 * Holds int constants and int arrays with no behaviour of their own. The scalars are compile-time
 * constants. The arrays are built once in the static initializer when the class is first
 * initialized. Each non-empty array lists its entries in strictly ascending order. Several arrays
 * share single entries, and styleableQ and styleableI2 share their whole contents.
 */
package resources.values;

@SuppressWarnings({"unused"})
public final class ResourceIds {
    // Each scalar is a compile-time constant, so code compiled against it holds the number itself,
    // and a changed value reaches a caller only once that caller is recompiled. Values repeat
    // freely (resIdF, resIdB1 and resIdC0 are all 0), so a value alone does not name its constant,
    // and two equal constants cannot both be case labels in one switch. Names here overlap with
    // ResourceIdGroup but the values do not: resIdA is 2 here and 2131820549 there, so callers
    // must qualify the class.
    public static final int resIdA = 2;
    public static final int resIdA0 = 18;
    public static final int resIdA2 = 15;
    public static final int resIdA3 = 28;
    public static final int resIdB = 3;
    // resIdB1 through resIdX1, taken in name order, hold the consecutive values 0 to 22.
    public static final int resIdB1 = 0;
    public static final int resIdB2 = 16;
    public static final int resIdB3 = 29;
    public static final int resIdC = 4;
    public static final int resIdC0 = 0;
    public static final int resIdC1 = 1;
    public static final int resIdD = 5;
    public static final int resIdD0 = 1;
    public static final int resIdD1 = 2;
    public static final int resIdD2 = 0;
    public static final int resIdD3 = 0;
    public static final int resIdE0 = 86;
    public static final int resIdE1 = 3;
    public static final int resIdE2 = 1;
    public static final int resIdE3 = 4;
    public static final int resIdF = 0;
    // resIdF0 through resIdP0 hold 116 to 126 in steps of one, the largest scalars in the class;
    // every other scalar lies between 0 and 86.
    public static final int resIdF0 = 116;
    public static final int resIdF1 = 4;
    public static final int resIdF2 = 2;
    public static final int resIdG = 1;
    public static final int resIdG0 = 117;
    public static final int resIdG1 = 5;
    public static final int resIdG2 = 3;
    public static final int resIdG3 = 0;
    public static final int resIdH0 = 118;
    public static final int resIdH1 = 6;
    public static final int resIdH2 = 4;
    public static final int resIdH3 = 1;
    public static final int resIdI = 0;
    public static final int resIdI0 = 119;
    public static final int resIdI1 = 7;
    public static final int resIdI3 = 2;
    public static final int resIdJ = 1;
    public static final int resIdJ0 = 120;
    public static final int resIdJ1 = 8;
    public static final int resIdK = 2;
    public static final int resIdK0 = 121;
    public static final int resIdK1 = 9;
    public static final int resIdK3 = 0;
    public static final int resIdL = 3;
    public static final int resIdL0 = 122;
    public static final int resIdL1 = 10;
    public static final int resIdL3 = 1;
    public static final int resIdM = 4;
    public static final int resIdM0 = 123;
    public static final int resIdM1 = 11;
    // resIdM2 through resIdR2 hold 0 to 5, and resIdS2 through resIdX2 hold 10 to 15.
    public static final int resIdM2 = 0;
    public static final int resIdM3 = 2;
    public static final int resIdN = 5;
    public static final int resIdN0 = 124;
    public static final int resIdN1 = 12;
    public static final int resIdN2 = 1;
    public static final int resIdO = 6;
    public static final int resIdO0 = 125;
    public static final int resIdO1 = 13;
    public static final int resIdO2 = 2;
    public static final int resIdP = 7;
    public static final int resIdP0 = 126;
    public static final int resIdP1 = 14;
    public static final int resIdP2 = 3;
    public static final int resIdQ1 = 15;
    public static final int resIdQ2 = 4;
    public static final int resIdR0 = 0;
    public static final int resIdR1 = 16;
    public static final int resIdR2 = 5;
    public static final int resIdS1 = 17;
    public static final int resIdS2 = 10;
    public static final int resIdT1 = 18;
    public static final int resIdT2 = 11;
    public static final int resIdU = 1;
    public static final int resIdU0 = 0;
    public static final int resIdU1 = 19;
    public static final int resIdU2 = 12;
    public static final int resIdV = 2;
    public static final int resIdV0 = 1;
    public static final int resIdV1 = 20;
    public static final int resIdV2 = 13;
    public static final int resIdW = 3;
    public static final int resIdW0 = 2;
    public static final int resIdW1 = 21;
    public static final int resIdW2 = 14;
    public static final int resIdX0 = 3;
    public static final int resIdX1 = 22;
    public static final int resIdX2 = 15;
    public static final int resIdY = 0;
    public static final int resIdZ = 1;
    public static final int resIdZ1 = 1;
    public static final int resIdZ2 = 0;
    public static final int resIdLowA0 = 2;
    public static final int resIdLowA2 = 5;
    // resIdLowA3 through resIdLowZ3, followed by resIdA3 and resIdB3, hold 2 to 29 without a gap.
    public static final int resIdLowA3 = 2;
    // The single-letter lowercase names from resIdLowB to resIdLowS rise in name order but skip
    // values, for example 3 for resIdLowE then 7 for resIdLowF.
    public static final int resIdLowB = 0;
    public static final int resIdLowB0 = 3;
    public static final int resIdLowB2 = 7;
    public static final int resIdLowB3 = 3;
    public static final int resIdLowC = 1;
    public static final int resIdLowC2 = 8;
    public static final int resIdLowC3 = 4;
    public static final int resIdLowD = 2;
    public static final int resIdLowD0 = 0;
    public static final int resIdLowD3 = 5;
    public static final int resIdLowE = 3;
    public static final int resIdLowE0 = 1;
    public static final int resIdLowE2 = 0;
    public static final int resIdLowE3 = 6;
    public static final int resIdLowF = 7;
    public static final int resIdLowF0 = 2;
    public static final int resIdLowF2 = 2;
    public static final int resIdLowF3 = 7;
    public static final int resIdLowG = 9;
    public static final int resIdLowG0 = 3;
    public static final int resIdLowG1 = 0;
    public static final int resIdLowG3 = 8;
    public static final int resIdLowH = 10;
    public static final int resIdLowH0 = 4;
    public static final int resIdLowH1 = 1;
    public static final int resIdLowH3 = 9;
    public static final int resIdLowI = 12;
    public static final int resIdLowI0 = 5;
    public static final int resIdLowI1 = 2;
    public static final int resIdLowI2 = 0;
    public static final int resIdLowI3 = 10;
    public static final int resIdLowJ = 13;
    public static final int resIdLowJ0 = 6;
    public static final int resIdLowJ1 = 3;
    public static final int resIdLowJ2 = 1;
    public static final int resIdLowJ3 = 11;
    public static final int resIdLowK = 14;
    public static final int resIdLowK1 = 4;
    public static final int resIdLowK3 = 12;
    public static final int resIdLowL = 15;
    // resIdLowL0 through resIdLowY0 hold 1 to 14 in name order, while resIdLowZ0 is 17.
    public static final int resIdLowL0 = 1;
    public static final int resIdLowL1 = 5;
    // resIdLowL2 through resIdLowZ2 hold 0 to 14 in name order.
    public static final int resIdLowL2 = 0;
    public static final int resIdLowL3 = 13;
    public static final int resIdLowM = 17;
    public static final int resIdLowM0 = 2;
    public static final int resIdLowM1 = 6;
    public static final int resIdLowM2 = 1;
    public static final int resIdLowM3 = 14;
    public static final int resIdLowN = 20;
    public static final int resIdLowN0 = 3;
    public static final int resIdLowN1 = 7;
    public static final int resIdLowN2 = 2;
    public static final int resIdLowN3 = 15;
    public static final int resIdLowO = 22;
    public static final int resIdLowO0 = 4;
    public static final int resIdLowO1 = 8;
    public static final int resIdLowO2 = 3;
    public static final int resIdLowO3 = 16;
    public static final int resIdLowP = 25;
    public static final int resIdLowP0 = 5;
    public static final int resIdLowP2 = 4;
    public static final int resIdLowP3 = 17;
    public static final int resIdLowQ = 26;
    public static final int resIdLowQ0 = 6;
    public static final int resIdLowQ2 = 5;
    public static final int resIdLowQ3 = 18;
    public static final int resIdLowR = 27;
    public static final int resIdLowR0 = 7;
    public static final int resIdLowR1 = 0;
    public static final int resIdLowR2 = 6;
    public static final int resIdLowR3 = 19;
    public static final int resIdLowS = 28;
    public static final int resIdLowS0 = 8;
    public static final int resIdLowS1 = 1;
    public static final int resIdLowS2 = 7;
    public static final int resIdLowS3 = 20;
    public static final int resIdLowT0 = 9;
    public static final int resIdLowT2 = 8;
    public static final int resIdLowT3 = 21;
    public static final int resIdLowU = 0;
    public static final int resIdLowU0 = 10;
    public static final int resIdLowU1 = 0;
    public static final int resIdLowU2 = 9;
    public static final int resIdLowU3 = 22;
    public static final int resIdLowV0 = 11;
    public static final int resIdLowV1 = 1;
    public static final int resIdLowV2 = 10;
    public static final int resIdLowV3 = 23;
    public static final int resIdLowW = 0;
    public static final int resIdLowW0 = 12;
    public static final int resIdLowW1 = 2;
    public static final int resIdLowW2 = 11;
    public static final int resIdLowW3 = 24;
    public static final int resIdLowX0 = 13;
    public static final int resIdLowX1 = 3;
    public static final int resIdLowX2 = 12;
    public static final int resIdLowX3 = 25;
    public static final int resIdLowY0 = 14;
    public static final int resIdLowY1 = 4;
    public static final int resIdLowY2 = 13;
    public static final int resIdLowY3 = 26;
    public static final int resIdLowZ = 0;
    public static final int resIdLowZ0 = 17;
    public static final int resIdLowZ1 = 5;
    public static final int resIdLowZ2 = 14;
    public static final int resIdLowZ3 = 27;
    // These 44 array fields are blank finals, so the static block must assign each one exactly
    // once or the class does not compile; final fixes only which array each field refers to.
    public static final int[] styleableLowA;
    public static final int[] styleableLowT;
    public static final int[] styleableLowV;
    public static final int[] styleableLowX;
    public static final int[] styleableLowY;
    public static final int[] styleableE;
    public static final int[] styleableH;
    public static final int[] styleableQ;
    public static final int[] styleableR;
    public static final int[] styleableS;
    public static final int[] styleableT;
    public static final int[] styleableX;
    public static final int[] styleableLowC0;
    public static final int[] styleableLowK0;
    public static final int[] styleableB0;
    public static final int[] styleableQ0;
    public static final int[] styleableS0;
    public static final int[] styleableT0;
    public static final int[] styleableY0;
    public static final int[] styleableZ0;
    public static final int[] styleableLowA1;
    public static final int[] styleableLowB1;
    public static final int[] styleableLowC1;
    public static final int[] styleableLowD1;
    public static final int[] styleableLowE1;
    public static final int[] styleableLowF1;
    public static final int[] styleableLowP1;
    public static final int[] styleableLowQ1;
    public static final int[] styleableLowT1;
    public static final int[] styleableA1;
    public static final int[] styleableY1;
    public static final int[] styleableLowD2;
    public static final int[] styleableLowG2;
    public static final int[] styleableLowH2;
    public static final int[] styleableLowK2;
    public static final int[] styleableC2;
    public static final int[] styleableI2;
    public static final int[] styleableJ2;
    public static final int[] styleableK2;
    public static final int[] styleableL2;
    public static final int[] styleableY2;
    public static final int[] styleableC3;
    public static final int[] styleableF3;
    public static final int[] styleableJ3;

    static {
        // Unlike the scalars, these arrays are created when the class is first initialized. Every
        // non-empty array lists strictly ascending values, so Arrays.binarySearch works on it, and
        // a new entry keeps that property only if it is placed by value. styleableLowA has 29
        // entries.
        styleableLowA = new int[]{2130968636, 2130968643, 2130968644, 2130968802, 2130968803, 2130968804, 2130968805, 2130968806,
                2130968807, 2130968845, 2130968861, 2130968862, 2130968890, 2130968974, 2130968981, 2130968987,
                2130968988, 2130968991, 2130969004, 2130969023, 2130969142, 2130969220, 2130969264, 2130969271,
                2130969272, 2130969351, 2130969354, 2130969444, 2130969454};
        // styleableLowT, styleableLowV, styleableQ0, styleableLowG2 and styleableJ2 each hold a
        // single value.
        styleableLowT = new int[]{16842931};
        styleableLowV = new int[]{16843071};
        // styleableLowX has length zero, so any index into it throws
        // ArrayIndexOutOfBoundsException and a loop over it runs zero times.
        styleableLowX = new int[0];
        // Five of these six values also appear in styleableLowA; 2130968751 is the one that does
        // not.
        styleableLowY = new int[]{2130968636, 2130968643, 2130968751, 2130968974, 2130969354, 2130969454};
        styleableE = new int[]{2130968909, 2130969011};
        styleableH = new int[]{16842994, 2130968690, 2130968691, 2130969131, 2130969132, 2130969216, 2130969314, 2130969316};
        // styleableQ and styleableI2 hold identical contents but are separate array objects, so ==
        // between them is false while Arrays.equals is true.
        styleableQ = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        // 16843161 is also the first entry of styleableS and the only entry of styleableJ2.
        styleableR = new int[]{16842960, 16843161};
        styleableS = new int[]{16843161, 16843849, 16843850, 16843851};
        styleableT = new int[]{16843033, 2130969330, 2130969442, 2130969443};
        styleableX = new int[]{16843074, 2130969438, 2130969439, 2130969440};
        styleableLowC0 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
        // styleableLowK0 has 21 entries. Its first value matches the first of styleableLowC0, and
        // the four largest values of styleableL2 (2130968955, 2130968964, 2130969394, 2130969422)
        // all appear here too.
        styleableLowK0 = new int[]{16842804, 2130968630, 2130968631, 2130968632, 2130968633, 2130968634, 2130968874, 2130968875,
                2130968876, 2130968877, 2130968879, 2130968880, 2130968881, 2130968882, 2130968933, 2130968955,
                2130968964, 2130969055, 2130969124, 2130969394, 2130969422};
        // styleableB0 is the largest array, with 127 entries: two smaller values followed by 125
        // larger ones.
        styleableB0 = new int[]{16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
                2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590,
                2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
                2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
                2130968607, 2130968608, 2130968612, 2130968613, 2130968614, 2130968615, 2130968616, 2130968629,
                2130968666, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968693, 2130968694,
                2130968706, 2130968715, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968764,
                2130968765, 2130968772, 2130968773, 2130968780, 2130968817, 2130968858, 2130968859, 2130968860,
                2130968863, 2130968865, 2130968884, 2130968885, 2130968887, 2130968888, 2130968889, 2130968987,
                2130969002, 2130969127, 2130969128, 2130969129, 2130969130, 2130969133, 2130969134, 2130969135,
                2130969136, 2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969241, 2130969242,
                2130969243, 2130969263, 2130969265, 2130969275, 2130969277, 2130969278, 2130969279, 2130969296,
                2130969297, 2130969298, 2130969299, 2130969327, 2130969328, 2130969361, 2130969405, 2130969407,
                2130969408, 2130969409, 2130969411, 2130969412, 2130969413, 2130969414, 2130969417, 2130969418,
                2130969456, 2130969457, 2130969458, 2130969459, 2130969487, 2130969496, 2130969497, 2130969498,
                2130969499, 2130969500, 2130969501, 2130969502, 2130969503, 2130969504, 2130969505};
        styleableQ0 = new int[]{2130968617};
        // styleableS0 and styleableLowE1 both start with 16843173.
        styleableS0 = new int[]{16843173, 16843551, 2130968618};
        styleableT0 = new int[]{16843015, 2130968688, 2130968695, 2130968696};
        // styleableZ0 is seven consecutive numbers, 2130968956 to 2130968962.
        styleableY0 = new int[]{2130968626, 2130968627, 2130968650, 2130968758, 2130968878, 2130968968, 2130969326, 2130969426};
        styleableZ0 = new int[]{2130968956, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962};
        // styleableLowA1 has 10 entries, and 2130968964 appears here as well as in styleableLowK0
        // and styleableL2.
        styleableLowA1 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968954, 2130968963, 2130968964, 2130968965,
                2130969482};
        // styleableLowC1 is styleableLowB1 without its middle entry 16842960.
        styleableLowB1 = new int[]{16842755, 16842960, 16842961};
        styleableLowC1 = new int[]{16842755, 16842961};
        // styleableLowD1 has 12 entries, and styleableLowQ1 holds the two consecutive values
        // 16843436 and 16843437.
        styleableLowD1 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
                16844049, 16844050, 16844051};
        styleableLowE1 = new int[]{16843173, 16844052};
        styleableLowF1 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968862, 2130968864, 2130969181, 2130969310};
        styleableLowP1 = new int[]{16842931, 16842996, 16842997, 16843137};
        styleableLowQ1 = new int[]{16843436, 16843437};
        styleableLowT1 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        // styleableA1 has 23 entries: 13 smaller values, then 10 larger ones.
        styleableA1 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
                16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968619, 2130968801,
                2130968997, 2130968998, 2130969225, 2130969308, 2130969461};
        styleableY1 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969269, 2130969349};
        // styleableLowD2 and styleableC2 both contain 16843126.
        styleableLowD2 = new int[]{16843126, 16843465, 2130969232};
        styleableLowG2 = new int[]{2130969338};
        styleableLowH2 = new int[]{2130969234, 2130969240};
        // styleableLowK2 has 17 entries and shares its first value, 16842970, with styleableC3.
        styleableLowK2 = new int[]{16842970, 16843039, 16843296, 16843364, 2130968744, 2130968793, 2130968853, 2130968970,
                2130968999, 2130969056, 2130969273, 2130969274, 2130969294, 2130969295, 2130969350, 2130969358,
                2130969489};
        styleableC2 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969264};
        styleableI2 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        styleableJ2 = new int[]{16843161};
        // styleableK2 has 14 entries.
        styleableK2 = new int[]{16843044, 16843045, 16843074, 2130969313, 2130969329, 2130969359, 2130969360, 2130969362,
                2130969432, 2130969433, 2130969434, 2130969465, 2130969472, 2130969473};
        // styleableL2 has 16 entries: 12 smaller values, then 4 larger ones.
        styleableL2 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
                16843108, 16843692, 16844165, 2130968955, 2130968964, 2130969394, 2130969422};
        // styleableY2 has 30 entries and shares the run 2130968802 through 2130968807 with
        // styleableLowA.
        styleableY2 = new int[]{16842927, 16843072, 2130968689, 2130968752, 2130968753, 2130968802, 2130968803, 2130968804,
                2130968805, 2130968806, 2130968807, 2130969142, 2130969143, 2130969174, 2130969182, 2130969217,
                2130969218, 2130969264, 2130969351, 2130969352, 2130969353, 2130969444, 2130969446, 2130969447,
                2130969448, 2130969449, 2130969450, 2130969451, 2130969452, 2130969453};
        styleableC3 = new int[]{16842752, 16842970, 2130969236, 2130969239, 2130969424};
        styleableF3 = new int[]{16842964, 2130968645, 2130968646};
        // 16842960 here also sits in styleableR, styleableLowB1, styleableLowT1 and styleableA1,
        // and 16842994 also sits in styleableH.
        styleableJ3 = new int[]{16842960, 16842994, 16842995};
    }
}
