/*
 * Plain holder of the signed-in user's profile values, with a getter and setter for each field
 * except rank, which can only be set.
 */
package app.model;

/**
 * The signed-in user's profile as the site's profile API reports it.
 */
public class UserProfile {
    private String nickname;
    /**
     * Primitive fields default to 0 when never set, so a missing point or rank reads as 0, not
     * null.
     */
    private int point;
    private String level;
    private int rank;
    private String picture;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
