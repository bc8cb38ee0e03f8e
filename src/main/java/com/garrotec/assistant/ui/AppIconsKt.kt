package com.garrotec.assistant.ui
