/*
 * Local map store settings of a secondary store; route meshes are decoded for it in its form.
 */
package com.brisavik.knsdk.display

import com.brisavik.knsdk.cache.CacheSettings

interface SecondaryCacheSettings : CacheSettings
