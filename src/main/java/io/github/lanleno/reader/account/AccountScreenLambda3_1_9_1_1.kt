package io.github.lanleno.reader.account
