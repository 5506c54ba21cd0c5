/*
 * The result of a login, registration or password change: the session token the API issued and
 * the profile it returned with it. Only PimmApiClient builds one.
 */
package pimm.launcher.api;

public record AuthenticatedSession(String token, Profile profile) {
}
