package jpos;

/**
 * Stand-in for the JavaPOS line display constants (jpos.LineDisplayConst).
 */
public interface LineDisplayConst {
    int DISP_DT_NORMAL = 0;
}
