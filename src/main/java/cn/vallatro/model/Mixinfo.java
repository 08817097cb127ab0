/*
 * Serializable bundle of text content, a user's name and image, and an image list.
 */
package cn.vallatro.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Mixinfo implements Serializable {
    public String content;
    public String userimg;
    public String username;
    public ArrayList<ImageInfo> data;
}
