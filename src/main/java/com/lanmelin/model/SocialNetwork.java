package com.lanmelin.model;

/**
 * The social networks a workout can be shared to. The id is the network's "Id" in the server's
 * GetSocialNetworks reply.
 */
public enum SocialNetwork {
    FACEBOOK(1, "Facebook"),
    TWITTER(2, "Twitter");

    private final int id;
    private final String name;

    private SocialNetwork(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
