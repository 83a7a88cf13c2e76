/*
 * Asks the user for a reason code from one REFCODE group and for free-text notes, and writes the
 * answer into StringBuffers owned by the caller. The reason rows come from a single query. If any
 * row has an active parent code and the dialog is for a return, it shows two lists: parent codes,
 * and the children of the selected parent, rebuilt each time the parent selection changes.
 * Otherwise it shows one flat list. Whenever the child list is replaced, the focus traversal order
 * is rebuilt to match. OK writes the chosen index, or "0"/"-1"; Cancel writes "-1".
 */
package jpos;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchList;

public class DlgReason extends PosDialog {

	private TouchList<Reference> lstRefcode;
	private TouchList<Reference> lstParentRefcode;
	private LabelSubHeading lTitle = new LabelSubHeading();
	private DialogButton bOK = new DialogButton("");
	private DialogButton bCancel = new DialogButton("");
	/**
	 * A value of -1 or less means no reason list is queried or shown, and the dialog collects
	 * notes only.
	 */
	private long rgidx;
	/**
	 * Caller-owned buffers used in both directions: rcidx holds the index to preselect and
	 * receives the choice, and notes holds the starting text and receives the result.
	 */
	private StringBuffer rcidx;
	private StringBuffer notes;
	private String sExtraWhere = "";
	private boolean notesAreMandatory;
	private boolean isReturn;

	/**
	 * Set in jbInit and read afterwards by the constructor, the layout and the parent-list
	 * listener.
	 */
	private boolean renderParentChildDialog=false;
	/**
	 * refcodes holds every reason row in query order across all parents. parentRefcodes holds each
	 * parent once, in order of first appearance.
	 */
	private Vector<Reference> refcodes = new Vector<>();
	private Vector<Reference> parentRefcodes = new Vector<>();

	private MLengthTextArea tpNotes;
	private LabelNormal lReason = new LabelNormal();
	private LabelNormal lParentReason = new LabelNormal();
	private LabelNormal lNotes = new LabelNormal();
	private PosScrollPane scrollNotes = new PosScrollPane();
	private PosScrollPane scrollParentReason = new PosScrollPane();
	private PosScrollPane scrollReason = new PosScrollPane();
	private GridBagLayout gridBagLayout = new GridBagLayout();

	public DlgReason(PosFrame frame, String title, boolean modal, long prgidx, StringBuffer prcidx, StringBuffer pnotes, boolean editable, String spExtraWhere, boolean isReturn) {	
		// Defaults are a 250-character notes limit and optional notes.
		this(frame, title, modal, prgidx, prcidx, pnotes, editable, spExtraWhere, 250, false, isReturn);
	}


	public DlgReason(PosFrame frame, String title, boolean modal, long prgidx, StringBuffer prcidx,
			StringBuffer pnotes, boolean editable, String spExtraWhere, int maxNotesLength, boolean notesAreMandatory, boolean isReturn) {
		super(frame, title, modal);
		try {
			rgidx = prgidx;
			rcidx = prcidx;
			notes = pnotes;
			sExtraWhere = spExtraWhere;
			this.notesAreMandatory =  notesAreMandatory;
			this.isReturn = isReturn;
			// The caller passes a bare condition, which is put into the SQL as given. For example,
			// "R.CODE <> 'X'" becomes " AND R.CODE <> 'X'" after the group filter.
			if (sExtraWhere == null) {
				sExtraWhere = "";
			}
			if (sExtraWhere.length() > 0) {
				sExtraWhere = " AND " + sExtraWhere;
			}

			// Must be created before jbInit, which sets its text and border.
			tpNotes = new MLengthTextArea(maxNotesLength);
			jbInit(title);

			pack();
			PosUtils.centreWindow(this);

			// Initial focus goes to the first list shown, or to the notes when there is no reason
			// group.
			if (editable) {
				if (rgidx > -1) {
					if(renderParentChildDialog) {
						lstParentRefcode.requestFocus();
					}else {
						lstRefcode.requestFocus();
					}
				} else {
					tpNotes.requestFocus();
				}
			} else {
				// In read-only mode OK, the reason list and the notes are disabled, and Cancel
				// takes focus.
				setEditable(false);
				bCancel.requestFocus();
			}
		} catch (Exception ex) {
			PosUtils.logError(ex);
		}
	}

	void jbInit(String title) throws Exception {
		this.getContentPane().setLayout(gridBagLayout);
		lTitle.setText(title);
		bOK.setText(StoreParams.res.getString("OK"));
		bOK.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });
		bCancel.setText(StoreParams.res.getString("Cancel"));
		bCancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });
		scrollReason.setPreferredSize(new Dimension(259, 200));
		scrollNotes.setPreferredSize(new Dimension(259, 131));

		// Populate list with reference data for selected group
		boolean refcodeParentExists = false;
		if (rgidx > -1) {
			try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT R.RCIDX, R.CODE, R.NAME, G.L_NAME, REFPARENT.RCIDX, REFPARENT.CODE, REFPARENT.NAME, GROUPPARENT.L_NAME"
					+ " FROM REFCODE R "
					+ " JOIN REFGRP G ON R.RGIDX = G.RGIDX "
					// we need to join on refcodes again as we're looking for the refcode idx's parents
					// when we look in refcode we will have a parents idx in RPCIDX, in that row there will also be the details of that parent
					+ " LEFT JOIN REFCODE REFPARENT ON REFPARENT.RCIDX = R.RPCIDX AND REFPARENT.ACTIVE = 1 "
					+ " LEFT JOIN REFGRP GROUPPARENT ON GROUPPARENT.RGIDX = REFPARENT.RGIDX AND GROUPPARENT.ACTIVE = 1"
					+ " WHERE R.RGIDX = " + rgidx + " "
					+ sExtraWhere + " AND R.ACTIVE = 1 "
					+ " ORDER BY REFPARENT.NAME, R.NAME")) {
				// cnt is the row's position in refcodes. index is the position of the row whose
				// RCIDX matches rcidx, and stays 0 when no row matches.
				int cnt = 0;
				int index =0;
				// A parent is added only when its index differs from the previous row's, so the
				// ORDER BY on parent name keeps each parent's rows together and adds it once.
				// Because this starts at 0, a first row whose parent index is 0 adds no parent
				// entry.
				long previousParentRcidx = 0;
				while (sql.next()) {
					// Both labels are overwritten on every row, so they end up showing the group
					// names of the last row.
					lReason.setText(MessageFormat.format(StoreParams.res.getString("Select_"), sql.getString(4)));
					lParentReason.setText(MessageFormat.format(StoreParams.res.getString("Select_"), sql.getString(8)));

					// Built from the NAME, CODE, RCIDX and parent RCIDX columns. The parent
					// Reference uses the parent's name, code and RCIDX.
					Reference reference = new Reference(sql.getString(3), sql.getString(2), sql.getLong(1), sql.getLong(5));
					Reference parentReference = new Reference(sql.getString(7),sql.getString(6), sql.getLong(5));

					// flag them to show their names
					reference.setShowName(true);
					parentReference.setShowName(true);
					refcodes.add(reference);
					if(parentReference.getIdx() != previousParentRcidx) {
						parentRefcodes.add(parentReference);
					}
					previousParentRcidx = parentReference.getIdx();
					// The match compares RCIDX as text against the buffer's exact contents.
					if (sql.getString(1).equals(rcidx.toString())) {
						index = cnt;
					}
					cnt++;
				}

				// check if there is actually a parent and a child before deciding how to display things
				for(Reference r:parentRefcodes) {
					if(r.getIdx() > 0) {
						refcodeParentExists = true;
						break;
					}
				}
				// only render the parent child reasons if they exist and its a return
				renderParentChildDialog = refcodeParentExists && isReturn; 

				if(renderParentChildDialog) {
					lstParentRefcode = new TouchList<>(parentRefcodes);
					lstParentRefcode.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
					// Falls back to the first row when no row matched rcidx.
					Reference selected = refcodes.get(index);
					int parentIndex = 0;
					// Finds the position of the selected reason's parent, defaulting to the first
					// parent.
					for (int i = 0; i < parentRefcodes.size(); i++) {
						if (parentRefcodes.get(i).getIdx() == selected.getParentIdx()) {
							parentIndex = i;
							break;
						}
					}
					long parentIdx = parentRefcodes.get(parentIndex).getIdx();
					// Replaces lstRefcode with a new list holding only this parent's children.
					renderChildListFromParent(parentIdx);
					// select the parent of the passed in reason, else the first parent
					if(!parentRefcodes.isEmpty()) {
						lstParentRefcode.setSelectedIndex(parentIndex);
					}
					// position of the passed in reason within the child list
					int childIndex = 0;
					// Counts the earlier siblings of the selected reason. For example, with
					// refcodes A(p1), B(p2), C(p1) and C selected, the child list for p1 is A, C
					// and childIndex is 1.
					for (Reference r : refcodes) {
						if (r == selected) {
							break;
						}
						if (r.getParentIdx() == parentIdx) {
							childIndex++;
						}
					}
					// If the selected reason's parent was not found, the first child is selected.
					index = selected.getParentIdx() == parentIdx ? childIndex : 0;
				}
				else {
					// render as useual
					lstRefcode = new TouchList<>(refcodes);
				}
				// select the reason matching the passed in rcidx
				if (!refcodes.isEmpty()) {
					// In parent-child mode index is a position within the child list; otherwise it
					// is a position within refcodes.
					lstRefcode.setSelectedIndex(index);
				}

				lstRefcode.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			} catch (SQLException e) {
				// Could not load the reasons, so close the dialog.
				this.dispose();
			}
		}
		// Also covers a missing reason group and a failed query, so later code that uses
		// lstRefcode always has a list to work with.
		if (lstRefcode == null) {
			lstRefcode = new TouchList<>();
		}

		tpNotes.setText(notes.toString());
		// The notes area borrows the list's border so both look alike.
		tpNotes.setBorder(lstRefcode.getBorder());

		lReason.setHorizontalAlignment(SwingConstants.LEFT);
		lNotes.setText(StoreParams.res.getString("Enter_any_additional"));

		// Add the parent/child layout if relevant
		// else add with just the default child list
		// tabs should remain the same
		if (rgidx > -1) {
			// Parent and child lists sit side by side in row 2, with their headings above them in
			// row 1.
			if(renderParentChildDialog) {
				lParentReason.setHorizontalAlignment(SwingConstants.LEFT);
				scrollParentReason.setPreferredSize(new Dimension(259, 200));
				this.getContentPane().add(scrollParentReason, new GridBagConstraints(0,2, 1,1, 1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 24, 0, 8), 0, 0));
				scrollParentReason.getViewport().add(lstParentRefcode, null);
				this.getContentPane().add(scrollReason, new GridBagConstraints(1,2, 1,1, 1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 8, 0, 29), 0, 0));
				scrollReason.getViewport().add(lstRefcode, null);
				this.getContentPane().add(lReason, new GridBagConstraints(1,1, 2,1, 0.5,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(21, 8, 4, 0), 0, 0));
				this.getContentPane().add(lParentReason, new GridBagConstraints(0,1, 2,1, 0.5,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(21, 24, 4, 0), 0, 0));
				// Acts only on the final selection event: it rebuilds the child list, swaps it
				// into the scroll pane and selects its first entry.
				lstParentRefcode.addListSelectionListener(new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						if(!e.getValueIsAdjusting()) {
							renderChildListFromParent(lstParentRefcode.getSelectedValue().getIdx());
							// A JViewport holds a single view, so adding the new list replaces the
							// old one.
							scrollReason.getViewport().add(lstRefcode);
							if(refcodes.size() > 0) {
								lstRefcode.setSelectedIndex(0);
							}
						}
					}
				});
			}else {
				// The single list spans both columns.
				this.getContentPane().add(scrollReason, new GridBagConstraints(0,2, 2,1, 1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 24, 0, 29), 0, 0));
				scrollReason.getViewport().add(lstRefcode, null);
				this.getContentPane().add(lReason, new GridBagConstraints(0,1, 2,1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(21, 24, 4, 0), 0, 0));
			}
		}

		this.getContentPane().add(scrollNotes, new GridBagConstraints(0,4, 2,1, 1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 24, 0, 29), 0, 0));
		scrollNotes.getViewport().add(tpNotes, null);
		// In the two-list layout OK aligns right and Cancel aligns left, each with a 24 px gap, so
		// the pair meets in the middle. Otherwise each button is centred in its own column.
		this.getContentPane().add(bOK, new GridBagConstraints(0,5, 1,1, 1.0,0.0, renderParentChildDialog ? GridBagConstraints.EAST : GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(18, 0, 17, renderParentChildDialog ? 24 : 0), 0, 0));
		this.getContentPane().add(bCancel, new GridBagConstraints(1,5, 1,1, 1.0,0.0, renderParentChildDialog ? GridBagConstraints.WEST : GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(18, renderParentChildDialog ? 24 : 0, 17, 0), 0, 0));
		this.getContentPane().add(lTitle, new GridBagConstraints(0,0, 2,1, 0.0,0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(12, 24, 0, 5), 0, 0));
		this.getContentPane().add(lNotes, new GridBagConstraints(0,3, 2,1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(16, 24, 4, 0), 0, 0));

		createFocusTraversalPolicy(renderParentChildDialog);
	}


	// this method finds all the child's from the section parent,
	// and populates the list with them 
	private void renderChildListFromParent(long parentRcidx) {
		// Each call creates a new TouchList object, so whoever displays it must add it to the
		// scroll pane again. The focus order is rebuilt here so it points at the new list.
		Vector<Reference> tempRefcodes = new Vector<>();
		for(Reference r:refcodes) {
			if(r.getParentIdx() == parentRcidx) {
				tempRefcodes.add(r);
			}
		}
		lstRefcode = new TouchList<Reference>(tempRefcodes);
		lstRefcode.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		createFocusTraversalPolicy(true);
	}

	private void createFocusTraversalPolicy(boolean renderParentChildDialog) {
		// make it a focus cycle root so the traversal policy below applies
		setFocusCycleRoot(true);
		// Tab order is parent list, child list, notes, OK, Cancel. The lists are included only
		// when a reason group is given.
		Vector<java.awt.Component> v = new Vector<>();
		if (rgidx > -1) {
			if(renderParentChildDialog) {
				v.add(lstParentRefcode);
			}
			v.add(lstRefcode);

		}
		v.add(tpNotes);
		v.add(bOK);
		v.add(bCancel);
		PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
		this.setFocusTraversalPolicy(ftp);
	}

	@Override
	public boolean myKeyPressed(KeyEvent e) {return false;}

	/**
	 * Affects OK, the child list and the notes.
	 */
	private void setEditable(boolean editable) {
		bOK.setEnabled(editable);
		lstRefcode.setEnabled(editable);
		tpNotes.setEnabled(editable);
	}

	@Override
	public void okDialog() {
		// rcidx is written before the notes check. So when mandatory notes are empty, the dialog
		// stays open but rcidx already holds the choice.
		if (rgidx > -1) {
			if (lstRefcode.getSelectedIndex() != -1)
				rcidx.replace(0, rcidx.length(), String.valueOf(lstRefcode.getSelectedValue().getIdx()));
			else
				rcidx.replace(0, rcidx.length(), "-1");
		} else {
			rcidx.replace(0, rcidx.length(), "0");
		}

		// Only a length of zero counts as missing, so notes made of whitespace are accepted.
		if (notesAreMandatory && tpNotes.getText().length() == 0) {
			DlgMessage.showMessage(frParent, StoreParams.res.getString("Additional_Notes_Required"), getTitle(), 0);
		} else {
			notes.replace(0, notes.length(), tpNotes.getText());
			this.dispose();
		}
	}

	@Override
	public void cancelDialog() {
		// Notes are left as they were passed in.
		rcidx.replace(0, rcidx.length(), "-1");
		this.dispose();
	}
}
