package jpos.voucher.vii;

import jpos.voucher.VoucherGatewayException;

/**
 * A failed call to the VII API; requiresUndo tells whether the outcome in VII is unknown.
 */
public class ViiApiException extends VoucherGatewayException
{
    /**
     * True when VII may have carried out the request, so it must be undone or retried. False for
     * calls that change nothing.
     */
    private final boolean requiresUndo;

    public ViiApiException(boolean requiresUndo, Type type)
    {
        super(type);
        this.requiresUndo = requiresUndo;
    }

    public ViiApiException(boolean requiresUndo, String resourceKey, Object... args)
    {
        super(resourceKey, args);
        this.requiresUndo = requiresUndo;
    }

    public boolean requiresUndo()
    {
        return requiresUndo;
    }
}
