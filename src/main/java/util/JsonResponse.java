/*
 * Immutable pair of a status and a message that prints as "status: message"; only the status has a
 * getter.
 */
package util;

public class JsonResponse {

    private final String status;
    private final String message;

    public JsonResponse(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return status + ": " + message;
    }
}
