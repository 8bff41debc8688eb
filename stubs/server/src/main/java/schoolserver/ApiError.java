package schoolserver;

/** Thrown by a method to answer status false with this message. */
public class ApiError extends RuntimeException {
    public ApiError(String message) {
        super(message);
    }
}
