/*
 * Holds a flat table of int constants grouped by letter, plus a nameOf lookup from code to name.
 * Each upper-case letter A to Z and each lower-case letter a to z has a base constant with _1 and
 * _0 variants. Every constant is declared as 0. nameOf returns null whatever code it is given, so
 * no constant maps to a name through it. Nothing here keeps state, and the constants can be read
 * in any order.
 */
package app.transport;

/**
 * Each field is a static final int with a literal value, so it is a compile-time constant. javac
 * copies the value into every class that reads it. A new value given here reaches those classes
 * only after they are recompiled as well.
 */
public class ErrorCodes {

    /**
     * Each upper-case group lists its base constant first, then the _1 variant, then the _0
     * variant. Every lower-case group from b to z follows the same order.
     */
    public static final int CODE_A = 0;
    public static final int CODE_A_1 = 0;
    public static final int CODE_A_0 = 0;

    public static final int CODE_B = 0;
    public static final int CODE_B_1 = 0;
    public static final int CODE_B_0 = 0;

    public static final int CODE_C = 0;
    public static final int CODE_C_1 = 0;
    public static final int CODE_C_0 = 0;


    public static final int CODE_D = 0;
    public static final int CODE_D_1 = 0;
    public static final int CODE_D_0 = 0;


    public static final int CODE_E = 0;
    public static final int CODE_E_1 = 0;
    public static final int CODE_E_0 = 0;


    public static final int CODE_F = 0;
    public static final int CODE_F_1 = 0;
    public static final int CODE_F_0 = 0;


    public static final int CODE_G = 0;
    public static final int CODE_G_1 = 0;
    public static final int CODE_G_0 = 0;


    public static final int CODE_H = 0;
    public static final int CODE_H_1 = 0;
    public static final int CODE_H_0 = 0;



    public static final int CODE_I = 0;
    public static final int CODE_I_1 = 0;
    public static final int CODE_I_0 = 0;


    public static final int CODE_J = 0;
    public static final int CODE_J_1 = 0;
    public static final int CODE_J_0 = 0;


    public static final int CODE_K = 0;
    public static final int CODE_K_1 = 0;
    public static final int CODE_K_0 = 0;

    public static final int CODE_L = 0;
    public static final int CODE_L_1 = 0;
    public static final int CODE_L_0 = 0;

    public static final int CODE_M = 0;
    public static final int CODE_M_1 = 0;
    public static final int CODE_M_0 = 0;

    public static final int CODE_N = 0;
    public static final int CODE_N_1 = 0;
    public static final int CODE_N_0 = 0;

    public static final int CODE_O = 0;
    public static final int CODE_O_1 = 0;
    public static final int CODE_O_0 = 0;

    public static final int CODE_P = 0;
    public static final int CODE_P_1 = 0;
    public static final int CODE_P_0 = 0;

    public static final int CODE_Q = 0;
    public static final int CODE_Q_1 = 0;
    public static final int CODE_Q_0 = 0;

    public static final int CODE_R = 0;
    public static final int CODE_R_1 = 0;
    public static final int CODE_R_0 = 0;

    public static final int CODE_S = 0;
    public static final int CODE_S_1 = 0;
    public static final int CODE_S_0 = 0;

    public static final int CODE_T = 0;
    public static final int CODE_T_1 = 0;
    public static final int CODE_T_0 = 0;


    public static final int CODE_U = 0;
    public static final int CODE_U_1 = 0;
    public static final int CODE_U_0 = 0;

    public static final int CODE_V = 0;
    public static final int CODE_V_1 = 0;
    public static final int CODE_V_0 = 0;

    public static final int CODE_W = 0;
    public static final int CODE_W_1 = 0;
    public static final int CODE_W_0 = 0;

    public static final int CODE_X = 0;
    public static final int CODE_X_1 = 0;
    public static final int CODE_X_0 = 0;

    public static final int CODE_Y = 0;
    public static final int CODE_Y_1 = 0;
    public static final int CODE_Y_0 = 0;


    public static final int CODE_Z = 0;
    public static final int CODE_Z_1 = 0;
    public static final int CODE_Z_0 = 0;

    /**
     * The lower-case a group is the only group with a fourth member, _2. It is also the only group
     * that puts _1 and _0 ahead of its base constant.
     */
    public static final int CODE_LOWER_A_1 = 0;
    public static final int CODE_LOWER_A_0 = 0;
    public static final int CODE_LOWER_A = 0;
    public static final int CODE_LOWER_A_2 = 0;

    public static final int CODE_LOWER_B = 0;
    public static final int CODE_LOWER_B_1 = 0;
    public static final int CODE_LOWER_B_0 = 0;


    public static final int CODE_LOWER_C = 0;
    public static final int CODE_LOWER_C_1 = 0;
    public static final int CODE_LOWER_C_0 = 0;


    public static final int CODE_LOWER_D = 0;
    public static final int CODE_LOWER_D_1 = 0;
    public static final int CODE_LOWER_D_0 = 0;


    public static final int CODE_LOWER_E = 0;
    public static final int CODE_LOWER_E_1 = 0;
    public static final int CODE_LOWER_E_0 = 0;


    public static final int CODE_LOWER_F = 0;
    public static final int CODE_LOWER_F_1 = 0;
    public static final int CODE_LOWER_F_0 = 0;


    public static final int CODE_LOWER_G = 0;
    public static final int CODE_LOWER_G_1 = 0;
    public static final int CODE_LOWER_G_0 = 0;


    public static final int CODE_LOWER_H = 0;
    public static final int CODE_LOWER_H_1 = 0;
    public static final int CODE_LOWER_H_0 = 0;



    public static final int CODE_LOWER_I = 0;
    public static final int CODE_LOWER_I_1 = 0;
    public static final int CODE_LOWER_I_0 = 0;


    public static final int CODE_LOWER_J = 0;
    public static final int CODE_LOWER_J_1 = 0;
    public static final int CODE_LOWER_J_0 = 0;


    public static final int CODE_LOWER_K = 0;
    public static final int CODE_LOWER_K_1 = 0;
    public static final int CODE_LOWER_K_0 = 0;

    public static final int CODE_LOWER_L = 0;
    public static final int CODE_LOWER_L_1 = 0;
    public static final int CODE_LOWER_L_0 = 0;

    public static final int CODE_LOWER_M = 0;
    public static final int CODE_LOWER_M_1 = 0;
    public static final int CODE_LOWER_M_0 = 0;

    public static final int CODE_LOWER_N = 0;
    public static final int CODE_LOWER_N_1 = 0;
    public static final int CODE_LOWER_N_0 = 0;

    public static final int CODE_LOWER_O = 0;
    public static final int CODE_LOWER_O_1 = 0;
    public static final int CODE_LOWER_O_0 = 0;

    public static final int CODE_LOWER_P = 0;
    public static final int CODE_LOWER_P_1 = 0;
    public static final int CODE_LOWER_P_0 = 0;

    public static final int CODE_LOWER_Q = 0;
    public static final int CODE_LOWER_Q_1 = 0;
    public static final int CODE_LOWER_Q_0 = 0;

    public static final int CODE_LOWER_R = 0;
    public static final int CODE_LOWER_R_1 = 0;
    public static final int CODE_LOWER_R_0 = 0;

    public static final int CODE_LOWER_S = 0;
    public static final int CODE_LOWER_S_1 = 0;
    public static final int CODE_LOWER_S_0 = 0;

    public static final int CODE_LOWER_T = 0;
    public static final int CODE_LOWER_T_1 = 0;
    public static final int CODE_LOWER_T_0 = 0;


    public static final int CODE_LOWER_U = 0;
    public static final int CODE_LOWER_U_1 = 0;
    public static final int CODE_LOWER_U_0 = 0;

    public static final int CODE_LOWER_V = 0;
    public static final int CODE_LOWER_V_1 = 0;
    public static final int CODE_LOWER_V_0 = 0;

    public static final int CODE_LOWER_W = 0;
    public static final int CODE_LOWER_W_1 = 0;
    public static final int CODE_LOWER_W_0 = 0;

    public static final int CODE_LOWER_X = 0;
    public static final int CODE_LOWER_X_1 = 0;
    public static final int CODE_LOWER_X_0 = 0;

    public static final int CODE_LOWER_Y = 0;
    public static final int CODE_LOWER_Y_1 = 0;
    public static final int CODE_LOWER_Y_0 = 0;


    public static final int CODE_LOWER_Z = 0;
    public static final int CODE_LOWER_Z_1 = 0;
    public static final int CODE_LOWER_Z_0 = 0;
    /**
     * Returns null for any input, named or not. For example, nameOf(CODE_LOWER_Z) and nameOf(42)
     * both give null, so a caller that builds text from the result has to handle null itself.
     */
    public static String nameOf(int code) {
        return null;
    }
}
