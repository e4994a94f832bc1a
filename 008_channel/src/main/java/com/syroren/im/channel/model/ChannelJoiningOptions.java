package com.syroren.im.channel.model;

/**
 * Options of joining a channel; none are defined yet.
 */
public class ChannelJoiningOptions {
}
