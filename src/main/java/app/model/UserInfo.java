/*
 * A plain mutable profile. OldCommandEncoder.encodeUserInfo sends the sex as 1 for male and 0
 * otherwise, then age, height and weight, one byte each.
 */
package app.model;

/**
 * The wearer's profile that a tracker uses for its step, distance and calorie figures.
 */
public class UserInfo {
    private boolean male;
    /**
     * Stored without range checks, like the other fields.
     */
    private int age;
    // 身高 cm
    private int height;
    // 体重 kg
    private int weight;

    public boolean isMale() { return male; }
    public void setMale(boolean male) { this.male = male; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public int getWeight() { return weight; }
    public void setWeight(int weight) { this.weight = weight; }
}
