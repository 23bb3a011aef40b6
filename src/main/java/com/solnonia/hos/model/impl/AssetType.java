/*
 * Kinds an IAsset reports through getAssetType: trailer, vehicle or user.
 */
package com.solnonia.hos.model.impl;

public enum AssetType {

    Trailer,

    Vehicle,

    User;

}
