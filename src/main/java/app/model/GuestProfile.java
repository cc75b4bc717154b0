package app.model;

/**
 * The profile given when no user profile could be loaded.
 */
public class GuestProfile extends UserProfile {
}
