// Stand-in for Facebook SDK 3.x GraphUser (the app builds without the SDK).
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getName();

    String getFirstName();

    String getLastName();

    String getUsername();

    String getBirthday();
}
