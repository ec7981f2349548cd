/*
 * A view that a map control manager's log and main-thread tick calls are made for.
 */
package com.brisavik.knsdk.actor

interface ControlCallback
