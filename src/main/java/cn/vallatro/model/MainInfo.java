/*
 * Holds a single text content field with no further behavior.
 */
package cn.vallatro.model;

public class MainInfo {
    public String content;
}
