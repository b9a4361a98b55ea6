package com.evvovan.evvovan_lite_map
