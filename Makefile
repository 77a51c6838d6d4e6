test:
	kotlinc src/main/java stubs -d out/main
	kotlinc -cp out/main:/usr/share/java/junit4.jar src/test/java -d out/test
	java -cp out/main:out/test:/usr/share/java/junit4.jar:/usr/share/java/kotlin-stdlib.jar org.junit.runner.JUnitCore org.jetbrains.kotlin.idea.caches.resolve.ResolvePackageTest
