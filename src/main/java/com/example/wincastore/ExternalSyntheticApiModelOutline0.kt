package com.example.wincastore
