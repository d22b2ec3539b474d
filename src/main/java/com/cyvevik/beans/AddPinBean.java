package com.cyvevik.beans;

/**
 * Response bean of the add PIN request; it carries only the inherited mExceptionName.
 */
public class AddPinBean extends BaseServiceBean
{

}
