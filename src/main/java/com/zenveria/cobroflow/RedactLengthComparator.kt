package com.zenveria.cobroflow
