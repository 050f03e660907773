package com.torlelor.asset.quantum.os.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.torlelor.asset.quantum.core.model.Package
import com.torlelor.asset.quantum.core.model.Visit

/**
 * One message with its visit, stored as JSON through Converters.
 */
@Entity(tableName = "packages")
class PackageEntity(@PrimaryKey val id: String, val visit: Visit, val quantumPackage: Package)
