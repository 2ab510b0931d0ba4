/*
 * Holds one ranking string, filled from JSON by the client's list parsing.
 */
package nl.lorbevex.pocket.model;

public class WkPouleRanking {
    public String ranking;

    public WkPouleRanking() {
    }
}
