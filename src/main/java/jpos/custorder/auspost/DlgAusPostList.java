package jpos.custorder.auspost;

import java.awt.Dimension;
import java.util.Vector;

import jpos.PosFrame;
import jpos.PosScrollPane;
import jpos.custorder.DlgOrderPrompt;
import jpos.ui.TouchList;

/** A dialog of the AusPost menu: a list of shipments or manifests, and OK to act on them. */
public abstract class DlgAusPostList<E> extends DlgOrderPrompt {

    protected TouchList<E> lstItems;

    public DlgAusPostList(PosFrame frame, String title, Vector<E> items) {
        this(frame, title, new TouchList<>(items));
    }

    /**
     * Takes the list as a parameter so that the one TouchList goes both into the scroll pane
     * handed to super and into lstItems.
     */
    private DlgAusPostList(PosFrame frame, String title, TouchList<E> list) {
        super(frame, title, true, title, scroll(list));
        lstItems = list;
    }

    private static PosScrollPane scroll(TouchList<?> list) {
        PosScrollPane scrollItems = new PosScrollPane(list);
        // A fixed 480 by 360 area for the list, whatever the number of items.
        scrollItems.setPreferredSize(new Dimension(480, 360));
        return scrollItems;
    }
}
