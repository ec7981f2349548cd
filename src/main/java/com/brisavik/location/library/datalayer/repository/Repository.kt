/*
 * Common base of the location library's repositories.
 */
package com.brisavik.location.library.datalayer.repository

abstract class Repository
