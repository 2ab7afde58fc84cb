package com.example.federico.stickercreator30.models

//default value, enabled
data class CloudSettings(var status : Boolean = true, var animatedEnabled : Boolean = false) {



}
