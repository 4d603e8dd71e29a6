/*
 * Callback interface for a rating the prompt treats as low.
 */
package support;

/**
 * Told when the user confirms a rating below the prompt's threshold.
 */
public interface LowRatingListener {

    void onLowRating(int rating);
}
