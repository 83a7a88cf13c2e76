package jpos;

import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;
import jpos.coupons.CouponManager;
import jpos.person.PersonDlgProxy;
import jpos.rewards.RewardsUtils;
import org.jdom.Element;

public class FrSales extends PosFrame {


    public Element transRoot;

    protected Element person = new Element("person");

    Vector<SkuReservation> reservations = new Vector<>();

    AttachedLoyaltyManager attachedLoyaltyCards = new AttachedLoyaltyManager();

    private CouponManager couponManager = new CouponManager();

    private String loyaltySpendText = "";

    private boolean returningSale = false;

    private boolean isRecallSale = false;


    
    private void changePersonOnTransaction(long newPeridx, String docketNumber, long widx) {
        try {
            String stPerson = "UPDATE RET_TRANH SET CLIENTIDX = ? WHERE DOCKET_NUMBER = ? AND WIDX = ?";            
               
            try (PreparedStatement prepStmt = SP.sParams.conn.prepareStatement(stPerson);) {
                if (newPeridx != 0)
                    prepStmt.setLong(1, newPeridx);
                else prepStmt.setNull(1, Types.INTEGER);
                prepStmt.setString(2, docketNumber);
                prepStmt.setLong(3, widx);
                prepStmt.executeUpdate();
            }         
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }
    

    public Element getPerson() {
        return person;
    }

    public boolean isRecallSale() {
        return isRecallSale;
    }

    public boolean isPersonValid() {
        return person.getAttribute("peridx") != null;
    }

    public boolean isAccountCustomer() {
        if (person != null) {
            if (person.getAttribute("custidx") != null) {
                String sCustidx = person.getAttribute("custidx").getValue();
                for (int i = 0; i < sParams.vMailOrderCustidxs.size(); i++) {
                    if (sCustidx.equals(sParams.vMailOrderCustidxs.elementAt(i))) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    

    @Override
    public void refreshTransaction() {
        ((PaSales) paBody).tblStyles.beginUpdate();
        ((PaSales) paBody).tblStyles.endUpdate();
    }

    public void clearAttachedLoyaltyCards() {
        attachedLoyaltyCards.clear();
        loyaltySpendText = "";

    }

    @SuppressWarnings("unchecked")
    public void attachPerson(String sAlternativeTitle, boolean suppressOmneoPersonMaint) {
        if (!canAttachPerson()) {
            return;
        }
        
        Element clonedPerson = (Element) person.clone();
        PersonDlgProxy permaint;

        try {
            permaint = new PersonDlgProxy(this,
                    ((sAlternativeTitle == null) || sAlternativeTitle.equals(""))? StoreParams.res.getString("Person") : sAlternativeTitle, 
                    clonedPerson,
                    getSecurity(11106L),
                    new boolean[]{false, false, false, false},
                    0L,
                    (clonedPerson.getAttribute("peridx") != null));
            try (permaint) {
                permaint.suppressOmneoPersonMaint(suppressOmneoPersonMaint);
                permaint.setVisible(true);
                if (permaint.isAttachRequested()) {
                    if (clonedPerson.getAttribute("peridx") != null) {
                        boolean differentPerson = !XMLUtils.getValue(clonedPerson, "peridx").equals(XMLUtils.getValue(person, "peridx"));
                        if ((person.getAttribute("peridx") == null) || differentPerson) {
                            clearAttachedLoyaltyCards();
                        }
                        setPerson(clonedPerson);
                        addAllLoyaltyCards(true);
                        if (!StringUtils.isNullOrEmpty(XMLUtils.getValue(person, "peridx")) && differentPerson && couponManager.getCoupon() != null) {
                            this.setCouponCode(couponManager.getCoupon().getCode());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
        ((PaSales) paBody).tblStyles.beginUpdate();
        ((PaSales) paBody).tblStyles.endUpdate();
        if (sParams.useDisplayDevice && frameType == 1) {
            sParams.displayDevice.discountChange(((PaSales) paBody).tblStyles.getDisc());
        }
        setFocus();
    }

    protected boolean canAttachPerson() {
        //Cannot change person for a gift voucher!
        if (vhidx == -1L && !XMLUtils.getValue(person, "peridx").isEmpty() && ((PaSales) paBody).tblStyles.getGifts().size() > 0) {
            DlgMessage.showMessage(this, SP.getRS("Gift_Cannot_Change_Person"), SP.getRS("Error"), 0);
            return false;
        }
        return true;
    }

    /**
     * Adds all the loyalty cards the customer has to the current transaction.
     */
    @SuppressWarnings("unchecked")
    protected void addAllLoyaltyCards(boolean clearExisting) {
        if (clearExisting) {
            clearAttachedLoyaltyCards();
            ((PaSales) paBody).tblStyles.removeAllLoyalyDiscounts();
        }
        List<Element> loyalties = person.getChildren("perloyalty");
        final boolean usingCapillaryRedemption = RewardsUtils.usingCapillaryRewards();
        if (usingCapillaryRedemption) {
            //if there is no capillary customer, don't bother.
            final var capillaryCustomer = ((PaSales) paBody).frParent.getCapillaryCustomer();
            if (capillaryCustomer == null) {
                return;
            }
            String externalId = capillaryCustomer.getExternalId();
            //only add the card if it corresponds with the capillary customer id.
            for (int i = 0; i < loyalties.size(); i++) {
                if (loyalties.get(i).getAttribute("cardno").getValue().equals(externalId)) {
                    addLoyalty(loyalties.get(i).getAttribute("cardno").getValue());
                }
            }

        } else {
            for (int i = 0; i < loyalties.size(); i++) {
                addLoyalty(loyalties.get(i).getAttribute("cardno").getValue());
            }
        }
        loadRetailRewards();
    }

    protected boolean checkGiftVoucherLines(int[] rows) {
        return ((PaSales) paBody).tblStyles.checkTableForGiftVouchers(rows);
    }

    protected boolean checkReturnLines(int[] rows) {
        return ((PaSales) paBody).tblStyles.checkTableForReturns(rows);
    }

    protected boolean returnGoods(int[] rows) {
        if (!TransTypes.isSpecialOrder(transType) && !TransTypes.isCustOrder(transType) && ((PaSalesFoot) paFoot).bReturn.isEnabled()) {
            Security.OverrideUser overrideUser = new Security.OverrideUser();

            if (!Security.hasSecurity(this, (docknum != null) ? 11183L : 11184L, getUser().getMemidx(), 2, true, overrideUser)) {
                DlgMessage.showMessage(this, StoreParams.res.getString((docknum != null) ? "no_security_docket_present_returns" : "no_security_non_docket_returns"), StoreParams.res.getString("Insufficient_security"), -1, 0);
                return false;
            }

            boolean cancel = true;
            Object obb;
            Vector<Integer> removeReturnList = new Vector<>();
            DiscLine discline;
            Note note;
            int numDiscs, numNotes;

            // Disable table updates for the batch of changes
            ((PaSales) paBody).tblStyles.beginUpdate();

            try {
                if (sParams.useDisplayDevice && frameType == 1) {
                    sParams.displayDevice.ResetDiscounts();
                }

                for (int i = rows.length - 1; i >= 0; i--) {
                    obb = ((PaSales) paBody).tblStyles.getItemAt(rows[i]);
                    if (!(obb instanceof StyleLine)) {
                        continue;
                    }
                    if (((PaSales) paBody).tblStyles.getQty(rows[i]) <= 0.0) {
                        cancel = false;
                    } else if (((PaSales) paBody).tblStyles.refund(rows[i], this, (overrideUser.getUser() == null) ? null : new SalesRep(overrideUser.getUser()))) {
                        cancel = false;
                    } else {
                        removeReturnList.add(rows[i]);
                    }
                }

                if (!cancel) {
                    if (TransTypes.isLayby(transType)) {
                        setTransType(239);
                    }

                    ((PaSales) paBody).lFeedBack.setText(StoreParams.refundmsg);
                    setEditable(true);

                    if (vhidx != -1L) {
                        for (int i = ((PaSales) paBody).tblStyles.getRowCount() - 1; i >= 0; i--) {
                            Object line = ((PaSales) paBody).tblStyles.getItemAt(i);

                            if (removeReturnList.contains(i)) {
                                ((PaSales) paBody).tblStyles.delLine(i, false, true);
                            } else if (line instanceof StyleLine) {
                                if (!((PaSales) paBody).tblStyles.isRowSelected(i)) {
                                    ((PaSales) paBody).tblStyles.delLine(i, false, true);
                                }
                            } else if (line instanceof DiscLine) {
                                if (((PaSales) paBody).tblStyles.isRowSelected(i)) {
                                    discline = (DiscLine) line;
                                    numDiscs = (discline.getStyleParent().getDiscLines().indexOf(discline));
                                    ((PaSales) paBody).tblStyles.addRowSelectionInterval((i - numDiscs) - 1, (i - numDiscs) - 1);
                                }
                            } else if (line instanceof Note) {
                                if (((PaSales) paBody).tblStyles.isRowSelected(i)) {
                                    note = (Note) line;
                                    numNotes = note.styleParent.getDiscLines().size() + note.styleParent.getNotes().indexOf(note);
                                    ((PaSales) paBody).tblStyles.addRowSelectionInterval((i - numNotes) - 1, (i - numNotes) - 1);
                                }

                                ((PaSales) paBody).tblStyles.delLine(i, false, true);
                            }
                        }
                    }

                    reservations.clear();

                    setReturnEnabled();

                    vhidx = -1L;
                    transnum = null;

                    if (frameType != 10) {
                        //Maintain the current docket number and master widx if one exist
                        if ((transRoot != null) && (transRoot.getAttribute("docket_number") != null)) {
                            transnum = transRoot.getAttribute("docket_number").getValue();
                            setFromWidx(PosUtils.longVal(transRoot.getAttribute("widx").getValue()));
                        }

                        //Retain person attached at sale
                        if (person != null && person.getAttribute("peridx") != null) {
                            setPerson(person);
                        }
                    } else {
                        setTransType(556);
                    }
                    returningSale = true;
                }

                // Add selection back.
                ((PaSales) paBody).tblStyles.selectFirstRow();
            } finally {
                ((PaSales) paBody).tblStyles.endUpdate();
            }

            return !cancel;
        } else {
            return false;
        }
    }
    

    @Override
    public void delLines() {
        if (!((PaSalesFoot) paFoot).bDelete.isEnabled()) {
            return;
        }

        if (TransTypes.isSpecialOrder(transType) && !((PaSales) paBody).tblStyles.canEditSpecialOrder()) {
            Object[] objs = new Object[]{"\n"};
            DlgMessage.showMessage(this, MessageFormat.format(StoreParams.res.getString("cant_modify_special_orders"), objs), StoreParams.res.getString("Stop"), 0);
            return;
        }

        if (transType == 242 || transType == 245 || transType == 715) {
            if (!((PaSales) paBody).checkChangeOrder(transType)) {
                return;
            }
        }

        Vector<StyleLine> styleLineList = new Vector<>();
        int[] rows = ((PaSales) paBody).tblStyles.getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            Object row = ((PaSales) paBody).tblStyles.model.getRow(rows[i]);
            if (row instanceof StyleLine) {
                styleLineList.add((StyleLine) row);
            }

            if (transType == 715) {
                if (row instanceof StyleLine && ((StyleLine) row).getTakenQty() > 0.0) {
                    DlgMessage.showMessage(this, StoreParams.res.getString("taken_lines_cannot_be_removed"), StoreParams.res.getString("Stop"), 0);
                    return;
                }
            }

            if (row instanceof StyleLine && !((StyleLine) row).canEditPromoLine()) {
                DlgMessage.showMessage(this, StoreParams.res.getString("cant_modify_order_with_promo"), StoreParams.res.getString("Stop"), 0);
                return;
            }
        }

        Vector<Object> lines = ((PaSales) paBody).delLines();

        if (sParams.useDisplayDevice) {
            if (styleLineList.size() == 1) {
                sParams.displayDevice.productChange(styleLineList.get(0).getSkuidx(), styleLineList.get(0).getPrice(), false, ((PaSales) paBody).tblStyles.getDisc());
            } else {
                sParams.displayDevice.discountChange(((PaSales) paBody).tblStyles.getDisc());
            }
        }

        // Log the deleted style lines
        Vector<IActionDetailLogWriter> styleLines = new Vector<>();
        for (Object line : lines) {
            if (line instanceof StyleLine) {
                styleLines.add((StyleLine) line);
            }
        }

        if (styleLines.size() > 0) {
            long clientidx = (person.getAttribute("peridx") != null) ? PosUtils.longVal(person.getAttribute("peridx").getValue()) : 0;
            PosUtils.logUserAction("DELETE", transType, vhidx, this.getUser().getMemidx(), clientidx, styleLines);
        }

        // Drop reservations of the deleted lines
        for (int i = reservations.size() - 1; i >= 0; i--) {
            if (lines.contains(reservations.elementAt(i).getStyleLine())) {
                reservations.remove(i);
            }
        }

        updatePersonDisplayText();
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_F9) {
            ((PaSalesFoot) paFoot).bPayment.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_F8 && ((PaSalesFoot) paFoot).bHistory.isVisible() && ((PaSalesFoot) paFoot).bHistory.isEnabled()) {
            ((PaSalesFoot) paFoot).bHistory.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_F5) {
            if (frameType == 10) {
                ((PaSalesFoot) paFoot).bAccountSearch.doClick();
            }
            else if (frameType == 1 && ((PaSalesFoot) paFoot).bSpecialOrder.isEnabled() && ((PaSalesFoot) paFoot).bSpecialOrder.isVisible()) {
                ((PaSalesFoot) paFoot).bSpecialOrder.doClick();
            }
            else if (frameType == 12 && ((PaSalesFoot) paFoot).bCustOrder.isEnabled() && ((PaSalesFoot) paFoot).bCustOrder.isVisible()) {
                ((PaSalesFoot) paFoot).bCustOrder.doClick();
            }

        } else if (e.getKeyCode() == KeyEvent.VK_Z && e.isAltDown() && ((PaSalesFoot) paFoot).bReserve.isEnabled() && ((PaSalesFoot) paFoot).bReserve.isVisible()) {
            ((PaSalesFoot) paFoot).bReserve.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_F6) {
            if (frameType == 10 && ((PaSalesFoot) paFoot).bRefresh.isEnabled() && ((PaSalesFoot) paFoot).bRefresh.isVisible()) {
                ((PaSalesFoot) paFoot).bRefresh.doClick();
            }
            else if (TransTypes.isCustOrder(transType) && ((PaSalesFoot) paFoot).bCancelCustOrder.isVisible() && ((PaSalesFoot) paFoot).bCancelCustOrder.isEnabled()) {
                ((PaSalesFoot) paFoot).bCancelCustOrder.doClick();
            }
            else if (((PaSalesFoot) paFoot).bCancelLayBy.isEnabled() && ((PaSalesFoot) paFoot).bCancelLayBy.isVisible()) {
                ((PaSalesFoot) paFoot).bCancelLayBy.doClick();
            } else if (((PaSalesFoot) paFoot).bLayBy.isEnabled() && ((PaSalesFoot) paFoot).bLayBy.isVisible()) {
                ((PaSalesFoot) paFoot).bLayBy.doClick();
            }

        } else if (e.getKeyCode() == KeyEvent.VK_F7) {
            if (TransTypes.isCustOrder(transType) && ((PaSalesFoot) paFoot).bPrintPickList.isVisible() && ((PaSalesFoot) paFoot).bPrintPickList.isEnabled()) {
                ((PaSalesFoot) paFoot).bPrintPickList.doClick();
            } else if (((PaSalesFoot) paFoot).bReturn.isVisible() && ((PaSalesFoot) paFoot).bReturn.isEnabled()) {
                ((PaSalesFoot) paFoot).bReturn.doClick();
            }
        } else if (e.getKeyCode() == KeyEvent.VK_F4 && !e.isAltDown() && ((PaSalesFoot) paFoot).bDisc.isVisible() && ((PaSalesFoot) paFoot).bDisc.isEnabled()) {
            ((PaSalesFoot) paFoot).bDisc.doClick();
        } else if ((e.getKeyCode() == KeyEvent.VK_C && e.isAltDown()) && ((PaSalesFoot) paFoot).bPerson.isVisible() && ((PaSalesFoot) paFoot).bPerson.isEnabled()) {
            ((PaSalesFoot) paFoot).bPerson.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_R && e.isAltDown() && ((PaSalesFoot) paFoot).bHold.isVisible() && ((PaSalesFoot) paFoot).bHold.isEnabled()) {
            ((PaSalesFoot) paFoot).bHold.doClick();
        }
        // Alt+D opens the notes dialog
        else if (e.getKeyCode() == KeyEvent.VK_D && e.isAltDown()) {
            ((PaSales) paBody).tblStyles.setNotes();

        } else if (e.getKeyCode() == KeyEvent.VK_K && e.isAltDown() && (frameType == 10 || frameType == 12)) {
            ((PaSalesFoot) paFoot).bKit.doClick();

        } else if (e.getKeyCode() == KeyEvent.VK_S && e.isAltDown()) {
            ((PaSalesFoot) paFoot).bChangeSalesRep.doClick();
        } else if (e.getKeyCode() == KeyEvent.VK_X && e.isAltDown()) {
            if (((PaSalesFoot) paFoot).bCoupon.isEnabled() && ((PaSalesFoot) paFoot).bCoupon.isVisible()) {
                ((PaSalesFoot) paFoot).bCoupon.doClick();
            }
        } else {
            return false;
        }
        return true;
    }

}
