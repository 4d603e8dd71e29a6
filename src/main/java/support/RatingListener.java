/*
 * Callback interface receiving every rating entered in the prompt.
 */
package support;

/**
 * Told of the rating the user gave in the rating prompt.
 */
public interface RatingListener {

    void onRating(int rating);
}
