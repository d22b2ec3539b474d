/*
 * Holds the keys that name JSON request fields. Callers pass a constant's toString(), which for
 * this enum is its declared name, so each constant must be spelled exactly as the server field.
 */
package com.cyvevik.network.parser;

public enum ParserConstant {
    countryCode,
    phoneNumber,
    myPin,
    friendPin,
    email,
    name,
    userID,
    image,

    errcode,

    latitude,
    longitude,
    deviceType,
    deviceToken,

    Response_String,
    verificationCode,
    contact,
    newPhoneNumber,
    result,

    update,
    delete,
    distance,
    statusPost,
    sent,
    action,
    pinFriends,
    allUser,
    number,
    statusAs,
    lastUpdate,
    friendID,
    deleteImage,
    mobileFriends,
    alert,
    type,
    id,
    pin,
    ph,

    messageType,
    file,
    receiverID,
    messageId,
    path,
    fileDuration,
    avatar,
    reg_number;
}
