/*
 * Holds four general ledger balances (opening, debit, credit, closing) as BigDecimal, each
 * starting at zero. Every setter passes through nz, so null becomes zero and the getters never
 * return null. The class is Serializable with a fixed serialVersionUID.
 */
package kd.fi.frm.common.model.gldata;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 总账余额：期初、本期借方、本期贷方、期末（本位币，或外币对账时为原币），默认 0。
 */
public class GLDataValue implements Serializable {

    private static final long serialVersionUID = -7427690380318620815L;

    private BigDecimal beginlocal = BigDecimal.ZERO;
    private BigDecimal debitlocal = BigDecimal.ZERO;
    private BigDecimal creditlocal = BigDecimal.ZERO;
    private BigDecimal endlocal = BigDecimal.ZERO;

    public GLDataValue() {
    }

    /**
     * Maps null to BigDecimal.ZERO and returns any other value unchanged. For example, nz(null)
     * gives 0 and nz(12.50) gives 12.50.
     */
    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    public BigDecimal getBeginlocal() {
        return beginlocal;
    }

    public void setBeginlocal(BigDecimal beginlocal) {
        this.beginlocal = nz(beginlocal);
    }

    public BigDecimal getDebitlocal() {
        return debitlocal;
    }

    public void setDebitlocal(BigDecimal debitlocal) {
        this.debitlocal = nz(debitlocal);
    }

    public BigDecimal getCreditlocal() {
        return creditlocal;
    }

    public void setCreditlocal(BigDecimal creditlocal) {
        this.creditlocal = nz(creditlocal);
    }

    public BigDecimal getEndlocal() {
        return endlocal;
    }

    public void setEndlocal(BigDecimal endlocal) {
        this.endlocal = nz(endlocal);
    }

    @Override
    public String toString() {
        // Prints all four balances, in the order begin, debit, credit, end.
        return "{begin=" + beginlocal + ", debit=" + debitlocal + ", credit=" + creditlocal + ", end=" + endlocal + "}";
    }
}
