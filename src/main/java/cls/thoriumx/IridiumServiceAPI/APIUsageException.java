package cls.thoriumx.IridiumServiceAPI;

/**
 * Misuse of the ThoriumX service API: a parcel written by another class version, a failed version
 * check, or a buffer written with a count beyond its data.
 */
public class APIUsageException extends RuntimeException {

    public enum InnerExceptionNames {
        PARCELABLE_BYTE_BUFFER_WRITE_BUFFER_METHOD_EXCEPTION
    }

    public APIUsageException(String message) {
        super(message);
    }

    public APIUsageException(InnerExceptionNames name) {
        super(name.name());
    }
}
