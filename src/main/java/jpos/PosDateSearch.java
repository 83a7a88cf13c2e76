package jpos;

import javax.swing.JDialog;

/**
 * The date search window; PosFrame keeps its inactivity timeout from closing it.
 */
public class PosDateSearch extends JDialog
{
}
