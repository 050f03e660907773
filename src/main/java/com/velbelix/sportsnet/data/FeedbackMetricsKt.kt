package com.velbelix.sportsnet.data
