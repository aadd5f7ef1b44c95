package com.garnolia.api.models;

/**
 * Answer of adduser and getuser: {"status":{"name":..},"user":{"id":..,"name":..}}. The app only
 * needs to know that an answer came.
 */
public class GetUser {
}
