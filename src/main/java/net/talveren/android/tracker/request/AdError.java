package net.talveren.android.tracker.request;

/**
 * Why an ad failed to load: the HTTP status of a refused request, or 0 when no reply was read.
 */
public final class AdError
{
    private final int code;
    private final String message;

    public AdError(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public final int getCode()
    {
        return this.code;
    }

    @Override
    public final String toString()
    {
        // For example, "AdError(503): ad request refused".
        return "AdError(" + this.code + "): " + this.message;
    }
}
